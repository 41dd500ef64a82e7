package com.galrinia.chat.next.auth

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * App-layer durable [SsoAttemptStore] — a small JSON file in the app's internal storage
 * (`Context.filesDir`). [load] rejects records with a blank attemptId, nonce or redirect URL.
 */
class FileSsoAttemptStore(context: Context) : SsoAttemptStore {

    private val file = File(context.filesDir, "sso_attempt_next.json")

    override fun save(attempt: SsoAttemptLedger.Attempt, redirectUrl: String): Boolean = runCatching {
        val json = JSONObject()
            .put("attemptId", attempt.attemptId)
            .put("nonce", attempt.nonce)
            .put("redirectUrl", redirectUrl)
            .put("createdAtMs", attempt.createdAtMs)
        // Writing a sibling temp file and renaming it means a crash mid-write leaves the previous
        // file intact instead of a truncated one.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.outputStream().use { out ->
            out.write(json.toString().toByteArray(Charsets.UTF_8))
            out.fd.sync()                       // fsync before the rename
        }
        // renameTo reports failure by returning false, which becomes save's result, and the temp
        // file is then left in place.
        tmp.renameTo(file)                      // swap in the new file
    }.getOrDefault(false)

    override fun load(): StoredAttempt? {
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText())
            StoredAttempt(
                attemptId = json.optString("attemptId"),
                nonce = json.optString("nonce"),
                redirectUrl = json.optString("redirectUrl"),
                createdAtMs = json.optLong("createdAtMs"),
            ).takeIf { it.attemptId.isNotBlank() && it.nonce.isNotBlank() && it.redirectUrl.isNotBlank() }
        }.getOrNull()
    }

    override fun clear(): Boolean = runCatching {
        if (file.exists()) file.delete() else true
    }.getOrDefault(false)
}
