package com.galrinia.chat.next.diagnostics

/**
 * Formatter for the diagnostics text block. It emits only the app version,
 * support code, error type, platform state and API level taken from
 * [FailureDiagnostics].
 */
object DiagnosticsFormatter {

    /** Plain-text diagnostics block, one field per line. */
    fun format(diagnostics: FailureDiagnostics, platformState: String): String {
        // Every field, the last one included, ends in a newline, so the block can be appended to
        // other text without lines running together.
        return buildString {
            append("Galrinia Chat App \u2014 Test build ${diagnostics.appVersion}\n")
            append("Support code: ${diagnostics.supportCode}\n")
            // A null type prints "none", the same placeholder logLine uses.
            append("Error type: ${diagnostics.errorType ?: "none"}\n")
            append("Native platform: $platformState\n")
            append("Android API level: ${diagnostics.apiLevel}\n")
        }
    }
}
