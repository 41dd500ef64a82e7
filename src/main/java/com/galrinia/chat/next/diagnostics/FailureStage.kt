package com.galrinia.chat.next.diagnostics

/**
 * Last stage the login/SSO flow reached before failing. Used in the support
 * code read by [FailureDiagnostics.logLine] and [DiagnosticsFormatter].
 */
enum class FailureStage { READINESS, ATTEMPT, SSOSTART, ATTEMPTSAVE, URL, BROWSER, CALLBACK, EXCHANGE, PERSIST }
