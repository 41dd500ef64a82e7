/*
 * Raised when the vault's store key can't be persisted, decrypted or has the wrong length.
 */
package com.galrinia.chat.next.session

class StoreKeyUnreadableException(message: String) : Exception(message)
