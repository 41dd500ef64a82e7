package com.galrinia.chat.next.diagnostics

import org.matrix.rustcomponents.sdk.ClientBuildException
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ErrorKind
import org.matrix.rustcomponents.sdk.SsoException

/**
 * Derives a coarse [FailureCategory] from a Throwable. Only the derived enum
 * is returned; the message is never stored. The structured SDK type/kind is
 * preferred when one exists, otherwise a case-insensitive substring match on
 * the message is used.
 */
internal object FailureCategoryDeriver {

    /**
     * Typed SDK errors are matched first. Only their untyped cases and all other Throwables fall
     * through to message matching.
     */
    fun derive(error: Throwable): FailureCategory = when (error) {
        is SsoException -> when (error) {
            // An invalid SSO callback URL is kept distinct from an auth failure.
            is SsoException.CallbackUrlInvalid -> FailureCategory.CALLBACK
            is SsoException.LoginWithTokenFailed -> FailureCategory.AUTH
            is SsoException.Generic -> allowlistOnly(error.message)
        }
        is ClientBuildException -> when (error) {
            // Typed build failures win over substring matching.
            is ClientBuildException.ServerUnreachable -> FailureCategory.OFFLINE
            is ClientBuildException.WellKnownLookupFailed -> FailureCategory.TRANSPORT
            else -> allowlistOnly(error.message)
        }
        is ClientException -> when (error) {
            is ClientException.MatrixApi -> matrixApiCategory(error.kind)
            else -> allowlistOnly(error.message)
        }
        // A missing or broken native library is a platform failure.
        is UnsatisfiedLinkError -> FailureCategory.PLATFORM
        else -> allowlistOnly(error.message)
    }

    /**
     * A MatrixApi error is classified by its kind alone. Kinds not listed give UNKNOWN, and the
     * message is never consulted.
     */
    private fun matrixApiCategory(kind: ErrorKind): FailureCategory = when (kind) {
        is ErrorKind.ConnectionFailed -> FailureCategory.OFFLINE
        is ErrorKind.ConnectionTimeout -> FailureCategory.TIMEOUT
        is ErrorKind.UnknownToken -> FailureCategory.AUTH
        is ErrorKind.Unauthorized -> FailureCategory.AUTH
        is ErrorKind.Forbidden -> FailureCategory.AUTH
        is ErrorKind.BadStatus -> FailureCategory.HTTP
        else -> FailureCategory.UNKNOWN
    }

    /**
     * Markers are matched against lowercased text, so each must be written in lowercase or it can
     * never match.
     */
    private val TLS_MARKERS = listOf(
        "certificate", "cert chain", "handshake", "ssl", "tls", "untrusted",
        "hostname", "chain error", "bad certificate", "certificate error",
    )
    private val DNS_MARKERS = listOf("dns", "resolve", "resolv", "name lookup", "nodename", "servname", "unknown host", "getaddrinfo")
    private val TIMEOUT_MARKERS = listOf("timed out", "timeout", "deadline")
    private val TRANSPORT_MARKERS = listOf(
        "error sending request",
        "error trying to connect",
        "connection reset",
        "connection closed",
        "broken pipe",
        "error following redirect",
        "error upgrading connection",
    )
    private val OFFLINE_MARKERS = listOf("offline", "no network", "not connected", "network unreachable", "connection refused", "econnrefused", "unreachable")
    private val CALLBACK_MARKERS = listOf("callback", "redirect", "uri", "url invalid", "deep link", "custom uri")
    private val BROWSER_MARKERS = listOf("browser", "activity", "customtab", "custom tab", "intent")
    private val PLATFORM_MARKERS = listOf("initplatform", "platform", "loadlibrary", "jni", "unsatisfiedlink", "matrix_sdk_ffi")

    /** Digit-bounded standalone 3-digit number in the 1xx-5xx range. */
    private val HTTP_STATUS_REGEX = Regex("(^|[^0-9])[1-5][0-9]{2}([^0-9]|$)")

    /**
     * Matches the lowercased message against the marker lists in a fixed
     * order; the first matching group decides the category.
     */
    private fun allowlistOnly(message: String?): FailureCategory {
        // Null, empty or whitespace-only messages give UNKNOWN without any matching.
        if (message.isNullOrBlank()) return FailureCategory.UNKNOWN
        val lowered = message.lowercase()
        // Order settles overlaps. For example, "dns lookup timed out" is DNS, not TIMEOUT, and
        // "error following redirect" is TRANSPORT before CALLBACK's "redirect" is tried.
        return when {
            TLS_MARKERS.any { it in lowered } -> FailureCategory.TLS
            DNS_MARKERS.any { it in lowered } -> FailureCategory.DNS
            TIMEOUT_MARKERS.any { it in lowered } -> FailureCategory.TIMEOUT
            OFFLINE_MARKERS.any { it in lowered } -> FailureCategory.OFFLINE
            TRANSPORT_MARKERS.any { it in lowered } -> FailureCategory.TRANSPORT
            // This check runs after the text groups, so "tls error 502" stays TLS. "status 404" is
            // HTTP, while "40404" has no digit-bounded three-digit run and does not match.
            HTTP_STATUS_REGEX.containsMatchIn(lowered) -> FailureCategory.HTTP
            CALLBACK_MARKERS.any { it in lowered } -> FailureCategory.CALLBACK
            BROWSER_MARKERS.any { it in lowered } -> FailureCategory.BROWSER
            PLATFORM_MARKERS.any { it in lowered } -> FailureCategory.PLATFORM
            else -> FailureCategory.UNKNOWN
        }
    }
}
