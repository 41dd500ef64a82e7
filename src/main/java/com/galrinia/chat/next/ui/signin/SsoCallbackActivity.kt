package com.galrinia.chat.next.ui.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galrinia.chat.next.GalriniaNextApp
import com.galrinia.chat.next.MainActivity

import kotlinx.coroutines.launch

/**
 * Receives the SSO completion redirect and hands it to the
 * [SessionCoordinator][com.galrinia.chat.next.session.SessionCoordinator].
 *
 * This is a plain non-UI [Activity]: it forwards the URL to
 * [com.galrinia.chat.next.session.SessionCoordinator.completeSsoCallback], brings [MainActivity] to
 * the front, and finishes.
 *
 * @see com.galrinia.chat.next.ui.signin.SignInViewModel
 */
class SsoCallbackActivity : Activity() {
    // Restored across Activity recreation so the same callback is not forwarded to the
    // coordinator twice.
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle means a fresh creation, so this falls back to not handled.
        handled = savedInstanceState?.getBoolean(KEY_HANDLED) == true
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A delivery while alive is a new callback.
        handled = false
        handle(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_HANDLED, handled)
    }

    /** Forwards the callback URI to the coordinator, then brings [MainActivity] front and finishes. */
    private fun handle(intent: Intent?) {
        val callbackUrl = intent?.dataString
        val app = application as? GalriniaNextApp
        // A callback already forwarded is skipped, but MainActivity is still brought to the front
        // and this Activity still finishes.
        if (!handled) {
            // A blank URL or an unexpected Application type forwards nothing and leaves handled
            // false.
            if (!callbackUrl.isNullOrBlank() && app != null) {
                handled = true
                // Launched in the app scope so it keeps running after this Activity finishes.
                app.appScope.launch { app.container.coordinator.completeSsoCallback(callbackUrl) }
            }
        }

        // Bring the main surface to the front. CLEAR_TOP + SINGLE_TOP collapse any existing
        // [MainActivity] instance instead of stacking a second one.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        // Reached on every path, so this Activity never stays on screen.
        finish()
    }

    private companion object {
        const val KEY_HANDLED = "handled"
    }
}
