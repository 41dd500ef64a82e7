/* Stand-in for the chat SDK's background-task failure type (uniffi.matrix_sdk_common). */
package uniffi.matrix_sdk_common

sealed interface BackgroundTaskFailureReason {
    data class Panic(val message: String?) : BackgroundTaskFailureReason
    data class Error(val error: String) : BackgroundTaskFailureReason
}
