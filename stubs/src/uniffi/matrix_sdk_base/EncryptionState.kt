/* Stand-in for the chat SDK's room encryption state (uniffi.matrix_sdk_base). */
package uniffi.matrix_sdk_base

enum class EncryptionState { ENCRYPTED, NOT_ENCRYPTED, UNKNOWN }
