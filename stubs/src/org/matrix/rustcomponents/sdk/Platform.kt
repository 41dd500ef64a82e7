/*
 * Stand-in for the chat SDK's platform set-up (org.matrix.rustcomponents.sdk): tracing
 * configuration and initPlatform, which must follow org.matrix.rustsdk.Android.init.
 */
package org.matrix.rustcomponents.sdk

import org.matrix.rustsdk.Android

enum class LogLevel { ERROR, WARN, INFO, DEBUG, TRACE }

data class TracingConfiguration(
    val logLevel: LogLevel,
    val extraTargets: List<String>,
    val traceLogPacks: List<String>,
    val writeToStdout: Boolean,
    val logDirectory: String?,
    val sentryDsn: String?,
)

fun initPlatform(config: TracingConfiguration, useLightweightRuntime: Boolean) {
    checkNotNull(Android.context) { "Android.init must run before initPlatform" }
}

/** A running subscription; cancel() ends it. */
class TaskHandle internal constructor(private val onCancel: () -> Unit) {
    fun cancel() = onCancel()
}
