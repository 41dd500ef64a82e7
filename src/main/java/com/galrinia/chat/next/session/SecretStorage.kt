package com.galrinia.chat.next.session

/** Durable key-value storage for the vault's entries. Writes report whether they reached disk. */
interface SecretStorage {
    fun write(key: String, value: String): Boolean

    fun read(key: String): String?

    fun remove(key: String): Boolean

    fun clearAll()
}
