package com.galrinia.chat.next.diagnostics

import org.matrix.rustcomponents.sdk.ClientBuildException
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.SsoException

/**
 * Login failure record built from the failing [stage], a category and class
 * name derived from a Throwable (never its message or cause), the Android API
 * level, and the app version.
 */
data class FailureDiagnostics(
    val stage: FailureStage,
    val category: FailureCategory,
    val apiLevel: Int,
    val appVersion: String,
    val errorType: String? = null,
) {
    /** Support code of the form "STAGE-CATEGORY", e.g. "EXCHANGE-TLS". */
    val supportCode: String get() = "${stage.name}-${category.name}"

    /** One log line, state-only (no exception message/cause ever included). */
    fun logLine(): String =
        "login failure: code=$supportCode type=${errorType ?: "none"} apiLevel=$apiLevel app=$appVersion"

    /**
     * A record built by from holds only the category and a class name taken from error. For
     * example, ClientBuildException.ServerUnreachable at EXCHANGE gives supportCode
     * "EXCHANGE-OFFLINE" and errorType "ClientBuildException.ServerUnreachable". In errorTypeOf
     * the first matching branch wins, so moving a parent check above its subclasses would report
     * the parent name for them. Unlisted subclasses of ClientBuildException or ClientException
     * already report the parent name.
     */
    companion object {
        /**
         * Builds a record from a Throwable. The [error] is used only to
         * derive [category] and [errorType]; its message is never stored.
         */
        fun from(stage: FailureStage, error: Throwable, apiLevel: Int, appVersion: String): FailureDiagnostics =
            FailureDiagnostics(
                stage = stage,
                category = FailureCategoryDeriver.derive(error),
                apiLevel = apiLevel,
                appVersion = appVersion,
                errorType = errorTypeOf(error),
            )

        /**
         * Class-only name for a known error type, falling back to "Other";
         * never the message, cause, or any payload.
         *
         * Ordered most-specific-first so subclasses are checked before
         * their parents.
         */
        fun errorTypeOf(error: Throwable): String = when (error) {
            is SsoException.Generic -> "SsoException.Generic"
            is SsoException.CallbackUrlInvalid -> "SsoException.CallbackUrlInvalid"
            is SsoException.LoginWithTokenFailed -> "SsoException.LoginWithTokenFailed"
            is ClientBuildException.ServerUnreachable -> "ClientBuildException.ServerUnreachable"
            is ClientBuildException.WellKnownLookupFailed -> "ClientBuildException.WellKnownLookupFailed"
            is ClientBuildException -> "ClientBuildException"
            is ClientException.Generic -> "ClientException.Generic"
            is ClientException.MatrixApi -> "ClientException.MatrixApi"
            is ClientException -> "ClientException"
            is UnsatisfiedLinkError -> "UnsatisfiedLinkError"
            is IllegalStateException -> "IllegalStateException"
            is IllegalArgumentException -> "IllegalArgumentException"
            else -> "Other"
        }
    }
}
