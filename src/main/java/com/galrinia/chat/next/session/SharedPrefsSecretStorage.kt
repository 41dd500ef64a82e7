/*
 * Backs SecretStorage with an app-private SharedPreferences file.
 */
package com.galrinia.chat.next.session

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsSecretStorage(context: Context) : SecretStorage {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and returns false on failure, which SessionVault.storeKey checks
     * before returning a new key.
     */
    override fun write(key: String, value: String): Boolean =
        prefs.edit().putString(key, value).commit()

    override fun read(key: String): String? = prefs.getString(key, null)

    override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()

    override fun clearAll() {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val PREFS_NAME = "galrinia_standalone_secrets"
    }
}
