/* Stand-in for the chat SDK's error types (org.matrix.rustcomponents.sdk). */
package org.matrix.rustcomponents.sdk

sealed class SsoException(message: String) : Exception(message) {
    class CallbackUrlInvalid(message: String) : SsoException(message)
    class LoginWithTokenFailed(message: String) : SsoException(message)
    class Generic(message: String) : SsoException(message)
}

sealed class ClientBuildException(message: String) : Exception(message) {
    class ServerUnreachable(message: String) : ClientBuildException(message)
    class WellKnownLookupFailed(message: String) : ClientBuildException(message)
    class Sqlite(message: String) : ClientBuildException(message)
}

sealed class ClientException(message: String) : Exception(message) {
    class Generic(message: String, val details: String?) : ClientException(message)
    class MatrixApi(val kind: ErrorKind, message: String) : ClientException(message)
}

sealed interface ErrorKind {
    data object ConnectionFailed : ErrorKind
    data object ConnectionTimeout : ErrorKind
    data class UnknownToken(val softLogout: Boolean) : ErrorKind
    data object Unauthorized : ErrorKind
    data object Forbidden : ErrorKind
    data class BadStatus(val status: Int) : ErrorKind
}
