package com.galrinia.chat.next.session

/** Encrypts vault entries; [decrypt] throws for a value it cannot decrypt. */
interface SecretCipher {
    fun encrypt(plain: ByteArray): String

    fun decrypt(encoded: String): ByteArray
}
