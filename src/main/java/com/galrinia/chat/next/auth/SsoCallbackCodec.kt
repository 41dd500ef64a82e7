/*
 * Checks a deep link against the configured callback scheme, host and path, then reads three query
 * values into a Callback. parse reports only the first failed check, in order: URL shape,
 * endpoint, attempt, nonce, token. Query values are not percent-decoded.
 */
package com.galrinia.chat.next.auth

import com.galrinia.chat.next.config.ServerConfig

/**
 * Pure parser for the attempt-bound `<ServerConfig.SSO_CALLBACK_SCHEME>://sso-callback/complete`
 * deep link shape. Requires non-blank `attempt`, `nonce` and `loginToken` query values.
 */
object SsoCallbackCodec {
    data class Callback(val attemptId: String, val nonce: String, val loginToken: String)

    enum class RejectReason { BAD_URL, WRONG_ENDPOINT, MISSING_ATTEMPT, MISSING_NONCE, MISSING_TOKEN }

    sealed interface Result {
        data class Valid(val callback: Callback) : Result
        data class Rejected(val reason: RejectReason) : Result
    }

    fun parse(rawUrl: String): Result {
        if (rawUrl.isBlank()) return Result.Rejected(RejectReason.BAD_URL)
        // The fragment is dropped first so text after '#' cannot change the host, path or query.
        val noFragment = rawUrl.substringBefore('#')
        val schemeEnd = noFragment.indexOf("://")
        // Rejects both a missing "://" (index -1) and an empty scheme such as "://x" (index 0).
        if (schemeEnd <= 0) return Result.Rejected(RejectReason.BAD_URL)
        if (noFragment.substring(0, schemeEnd) != ServerConfig.SSO_CALLBACK_SCHEME) {
            return Result.Rejected(RejectReason.WRONG_ENDPOINT)
        }
        val afterScheme = noFragment.substring(schemeEnd + 3)
        val slash = afterScheme.indexOf('/')
        val host = if (slash < 0) afterScheme else afterScheme.substring(0, slash)
        if (host != ServerConfig.SSO_CALLBACK_HOST) return Result.Rejected(RejectReason.WRONG_ENDPOINT)
        // With no slash the path is empty, so it passes the next check only if the configured path
        // is empty.
        val path = if (slash < 0) "" else afterScheme.substring(slash)
        val pathOnly = path.substringBefore('?')
        if (pathOnly != ServerConfig.SSO_CALLBACK_PATH) return Result.Rejected(RejectReason.WRONG_ENDPOINT)

        // The empty default gives an empty map when there is no '?'.
        val query = parseQuery(path.substringAfter('?', ""))
        val attemptId = query["attempt"]?.takeIf { it.isNotBlank() }
            ?: return Result.Rejected(RejectReason.MISSING_ATTEMPT)
        val nonce = query["nonce"]?.takeIf { it.isNotBlank() }
            ?: return Result.Rejected(RejectReason.MISSING_NONCE)
        val token = query["loginToken"]?.takeIf { it.isNotBlank() }
            ?: return Result.Rejected(RejectReason.MISSING_TOKEN)
        return Result.Valid(Callback(attemptId, nonce, token))
    }

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        val out = HashMap<String, String>()
        query.split('&').forEach { pair ->
            val eq = pair.indexOf('=')
            // Pairs without '=' or with an empty key are skipped. A value splits at its first '=',
            // so "a=b=c" gives a to "b=c", and a repeated key keeps its last value.
            if (eq > 0) out[pair.substring(0, eq)] = pair.substring(eq + 1)
        }
        return out
    }
}
