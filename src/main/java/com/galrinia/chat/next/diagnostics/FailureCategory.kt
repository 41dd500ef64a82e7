package com.galrinia.chat.next.diagnostics

/**
 * High-level class of failure derived from an error. Raw error text is never
 * stored in this enum.
 */
enum class FailureCategory { TLS, DNS, TIMEOUT, TRANSPORT, HTTP, OFFLINE, AUTH, CALLBACK, PLATFORM, BROWSER, UNKNOWN }
