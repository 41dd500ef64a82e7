/*
 * Checks how the callback codec parses links of the form ServerConfig builds, and which single
 * reject reason it gives for each bad link.
 */
package com.galrinia.chat.next.auth

import com.galrinia.chat.next.auth.SsoCallbackCodec.RejectReason
import com.galrinia.chat.next.auth.SsoCallbackCodec.Result
import com.galrinia.chat.next.config.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class SsoCallbackCodecTest {
    private fun rejected(url: String) = (SsoCallbackCodec.parse(url) as Result.Rejected).reason

    @Test
    fun theLinkThatServerConfigBuildsParsesWithItsToken() {
        // Two loginToken values, a key without a value and a fragment are appended; the parse
        // keeps the last token, t2, and ignores the rest.
        val link = ServerConfig.ssoCallbackUrl("a1", "n1") + "&loginToken=t1&loginToken=t2&junk#frag=x"
        assertEquals(Result.Valid(SsoCallbackCodec.Callback("a1", "n1", "t2")), SsoCallbackCodec.parse(link))
    }

    @Test
    fun aLinkOfAnotherShapeIsRejected() {
        assertEquals(RejectReason.BAD_URL, rejected(" "))
        // A link without a scheme is BAD_URL rather than a wrong endpoint.
        assertEquals(RejectReason.BAD_URL, rejected("://sso-callback/complete?attempt=a"))
        assertEquals(RejectReason.WRONG_ENDPOINT, rejected("https://sso-callback/complete?attempt=a&nonce=n&loginToken=t"))
        assertEquals(RejectReason.WRONG_ENDPOINT, rejected("examplechat://other/complete?attempt=a&nonce=n&loginToken=t"))
        assertEquals(RejectReason.WRONG_ENDPOINT, rejected("examplechat://sso-callback/done?attempt=a&nonce=n&loginToken=t"))
        // Scheme, host and path must all match, and a link with no path also counts as the wrong
        // endpoint.
        assertEquals(RejectReason.WRONG_ENDPOINT, rejected("examplechat://sso-callback"))
    }

    @Test
    fun onlyTheFirstMissingValueIsReported() {
        // The nonce is missing here too, but the empty attempt is reported first; the order is
        // attempt, then nonce, then token.
        assertEquals(RejectReason.MISSING_ATTEMPT, rejected("examplechat://sso-callback/complete?attempt=&loginToken=t"))
        assertEquals(RejectReason.MISSING_NONCE, rejected("examplechat://sso-callback/complete?attempt=a&nonce"))
        // A loginToken that appears only in the fragment does not count as a query value.
        assertEquals(RejectReason.MISSING_TOKEN, rejected("examplechat://sso-callback/complete?attempt=a&nonce=n#loginToken=t"))
    }
}
