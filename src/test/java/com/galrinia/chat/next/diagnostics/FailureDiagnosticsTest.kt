/*
 * Checks how errors become failure categories and support codes, and what a diagnostics record and
 * its formatted report contain. Typed SDK errors are classed by their type alone; other throwables
 * fall back to matching their message in a fixed order. Records keep the error's type name and
 * leave out its message.
 */
package com.galrinia.chat.next.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.matrix.rustcomponents.sdk.ClientBuildException
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ErrorKind
import org.matrix.rustcomponents.sdk.SsoException

class FailureDiagnosticsTest {
    private fun category(error: Throwable) = FailureCategoryDeriver.derive(error)

    @Test
    fun typedSdkErrorsWinOverTheirMessages() {
        // Each message here points at a different category from the expected one, so a pass shows
        // that the type decided.
        assertEquals(FailureCategory.CALLBACK, category(SsoException.CallbackUrlInvalid("tls handshake")))
        assertEquals(FailureCategory.AUTH, category(SsoException.LoginWithTokenFailed("timed out")))
        assertEquals(FailureCategory.DNS, category(SsoException.Generic("dns failure")))
        assertEquals(FailureCategory.OFFLINE, category(ClientBuildException.ServerUnreachable("tls")))
        assertEquals(FailureCategory.TRANSPORT, category(ClientBuildException.WellKnownLookupFailed("dns")))
        assertEquals(FailureCategory.TIMEOUT, category(ClientBuildException.Sqlite("deadline")))
        assertEquals(FailureCategory.AUTH, category(ClientException.MatrixApi(ErrorKind.UnknownToken(true), "dns")))
        assertEquals(FailureCategory.HTTP, category(ClientException.MatrixApi(ErrorKind.BadStatus(502), "")))
        assertEquals(FailureCategory.TIMEOUT, category(ClientException.MatrixApi(ErrorKind.ConnectionTimeout, "")))
        // A link error is a platform failure whatever its message says.
        assertEquals(FailureCategory.PLATFORM, category(UnsatisfiedLinkError("dns")))
    }

    @Test
    fun messagesAreMatchedInAFixedOrder() {
        // Both DNS and timeout wording appear; DNS is checked first.
        assertEquals(FailureCategory.DNS, category(RuntimeException("DNS lookup timed out")))
        // The word redirect also triggers the callback case below, so the transport phrase must be
        // tested before it.
        assertEquals(FailureCategory.TRANSPORT, category(RuntimeException("error following redirect")))
        // tls is matched before the HTTP status 502.
        assertEquals(FailureCategory.TLS, category(RuntimeException("tls error 502")))
        assertEquals(FailureCategory.HTTP, category(RuntimeException("status 404")))
        // A status-like number inside a longer run of digits is not taken as an HTTP status.
        assertEquals(FailureCategory.UNKNOWN, category(RuntimeException("code 40404")))
        assertEquals(FailureCategory.CALLBACK, category(RuntimeException("bad redirect")))
        assertEquals(FailureCategory.BROWSER, category(RuntimeException("no activity found")))
        assertEquals(FailureCategory.PLATFORM, category(RuntimeException("initPlatform")))
        // Blank and null messages both fall through to UNKNOWN.
        assertEquals(FailureCategory.UNKNOWN, category(RuntimeException(" ")))
        assertEquals(FailureCategory.UNKNOWN, category(RuntimeException()))
    }

    @Test
    fun aRecordKeepsTheClassNameButNeverTheMessage() {
        val record = FailureDiagnostics.from(FailureStage.EXCHANGE, ClientBuildException.ServerUnreachable("secret-host"), 35, "8.04")
        // The support code joins stage and category: EXCHANGE and OFFLINE.
        assertEquals("EXCHANGE-OFFLINE", record.supportCode)
        assertEquals("ClientBuildException.ServerUnreachable", record.errorType)
        assertFalse(record.logLine().contains("secret-host"))
        // Not every subtype is named: Sqlite gives only the outer class name, MatrixApi keeps its
        // subtype, and errors from outside the SDK are Other.
        assertEquals("ClientBuildException", FailureDiagnostics.errorTypeOf(ClientBuildException.Sqlite("x")))
        assertEquals("ClientException.MatrixApi", FailureDiagnostics.errorTypeOf(ClientException.MatrixApi(ErrorKind.Forbidden, "x")))
        assertEquals("Other", FailureDiagnostics.errorTypeOf(RuntimeException("x")))
        // A record built without an error reports its type as none; the report puts the build,
        // support code, error type, platform state and API level each on its own line.
        assertEquals(
            "Galrinia Chat App \u2014 Test build 8.04\nSupport code: BROWSER-BROWSER\nError type: none\n" +
                "Native platform: READY\nAndroid API level: 35\n",
            DiagnosticsFormatter.format(FailureDiagnostics(FailureStage.BROWSER, FailureCategory.BROWSER, 35, "8.04"), "READY"),
        )
    }
}
