/*
 * Renders the sign-in screen from a SignInViewModel built over the container's coordinator and
 * platform state, reading its diagnostics, active, browser URL and busy flows as Compose state.
 * When the view model publishes a URL, an effect opens it in a Custom Tab and reports back whether
 * the launch threw. Buttons call sign-in, cancel, retry, persist retry or discard on that view
 * model, and which ones appear depends first on busy, then on the signed-out reason passed in.
 * FailureCard builds an error message and support code from diagnostics, or else from the reason,
 * and can copy the view model's payload to the clipboard.
 */
package com.galrinia.chat.next.ui.signin

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrinia.chat.next.R
import com.galrinia.chat.next.container.AppContainer
import com.galrinia.chat.next.diagnostics.FailureCategory
import com.galrinia.chat.next.diagnostics.FailureDiagnostics
import com.galrinia.chat.next.diagnostics.FailureStage
import com.galrinia.chat.next.session.SignedOutReason
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(container: AppContainer, reason: SignedOutReason) {
    // The factory runs only when no SignInViewModel exists yet for the current owner, so a
    // different container passed on a later recomposition does not reach an already created
    // instance.
    val viewModel = viewModel<SignInViewModel>(
        factory = viewModelFactory { initializer { SignInViewModel(container.coordinator, container.platformState) } },
    )
    val diagnostics by viewModel.diagnostics.collectAsState()
    val signInActive by viewModel.signInActive.collectAsState()
    val authorizationUrl by viewModel.browserUrl.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on the URL, so the effect restarts only when the URL value changes: a null URL does
    // nothing, and the same URL published twice in a row is not relaunched.
    LaunchedEffect(authorizationUrl) {
        val url = authorizationUrl ?: return@LaunchedEffect
        // runCatching turns any exception from launchUrl, such as no activity able to handle the
        // intent, into a failure. The view model then gets false instead of the screen crashing.
        val result = runCatching {
            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
        }
        viewModel.onBrowserLaunchResult(result.isSuccess)
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHost) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.signin_title), style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.signin_subtitle), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(32.dp))
            // Busy outranks the reason, so even a recovery state shows only the spinner while work
            // runs. Reason NONE gets the normal sign-in or cancel pair, and any other reason gets
            // the recovery buttons.
            if (busy) {
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.signin_working))
            } else if (reason == SignedOutReason.NONE) {
                // While a sign-in is active, the sign-in button is replaced by cancel in muted
                // colours, so a second flow can't be started from here.
                if (signInActive) {
                    Button(
                        onClick = viewModel::cancel,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    ) { Text(stringResource(R.string.signin_cancel)) }
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.signin_waiting), style = MaterialTheme.typography.bodyMedium)
                } else {
                    Button(onClick = viewModel::signIn, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.signin_sign_in))
                    }
                }
            } else {
                // A locally unrecoverable state gets an explicit retry first. Discard is a separate,
                // destructive choice.
                val canRetry = reason == SignedOutReason.PLATFORM_UNAVAILABLE ||
                    reason == SignedOutReason.RESTORE_REJECTED ||
                    reason == SignedOutReason.UNREADABLE_DATA ||
                    reason == SignedOutReason.PERSIST_INCOMPLETE
                // The two sets overlap. PLATFORM_UNAVAILABLE offers only retry, WIPE_INCOMPLETE
                // offers only discard, and RESTORE_REJECTED, UNREADABLE_DATA and
                // PERSIST_INCOMPLETE offer both.
                val canDiscard = reason == SignedOutReason.RESTORE_REJECTED ||
                    reason == SignedOutReason.PERSIST_INCOMPLETE ||
                    reason == SignedOutReason.UNREADABLE_DATA ||
                    reason == SignedOutReason.WIPE_INCOMPLETE
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // PERSIST_INCOMPLETE retries the save rather than the sign-in.
                    if (canRetry) {
                        Button(
                            onClick = {
                                if (reason == SignedOutReason.PERSIST_INCOMPLETE) viewModel.retryPersist() else viewModel.retry()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.signin_retry)) }
                        Spacer(Modifier.height(12.dp))
                    }
                    if (canDiscard) {
                        OutlinedButton(
                            onClick = viewModel::discardSavedData,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.signin_discard)) }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // The card is placed in every branch and hides itself when there is nothing to say.
            // The copy callback reads the snackbar text through context.getString because it runs
            // outside composition, and it shows the snackbar in the remembered scope, which lives
            // as long as this screen.
            FailureCard(
                diagnostics = diagnostics,
                reason = reason,
                onCopy = { payload ->
                    clipboard.setText(AnnotatedString(payload))
                    scope.launch { snackbarHost.showSnackbar(context.getString(R.string.signin_diagnostics_copied)) }
                },
                copyPayload = viewModel::copyPayload,
            )
            // Together with the weighted spacer at the top, this splits the leftover height
            // evenly, which keeps the content vertically centred and the build label near the
            // bottom.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.signin_build_label) + " 8.04",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun FailureCard(
    diagnostics: FailureDiagnostics?,
    reason: SignedOutReason,
    onCopy: (String) -> Unit,
    copyPayload: () -> String?,
) {
    // Diagnostics win over the reason. With no diagnostics and reason NONE the message is null and
    // no card is drawn, so a plain first sign-in shows nothing here.
    val message = diagnostics?.let { diagnosticsMessage(it) }
        ?: if (reason != SignedOutReason.NONE) reasonMessage(reason) else null
    if (message == null) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Start,
            )
            // When a diagnostics code is missing, it falls back to the reason-derived code.
            // Because of the early return above, the fallback is reached only with diagnostics
            // present or a reason other than NONE.
            val supportCode = diagnostics?.supportCode ?: reasonSupportCode(reason)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.signin_support_code, supportCode),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Copy is offered only for diagnostics, since reason-only failures have no
                // payload. If copyPayload returns null, onCopy is skipped, so nothing reaches the
                // clipboard and no snackbar appears.
                if (diagnostics != null) {
                    TextButton(
                        onClick = {
                            copyPayload()?.let(onCopy)
                        },
                    ) { Text(stringResource(R.string.signin_copy_diagnostics)) }
                }
            }
        }
    }
}

@Composable
private fun diagnosticsMessage(diagnostics: FailureDiagnostics): String {
    // Stage is checked before category, so a failure at stage BROWSER shows the browser message
    // even if its category is OFFLINE.
    val resource = when {
        diagnostics.stage == FailureStage.BROWSER -> R.string.signin_error_browser
        diagnostics.stage == FailureStage.CALLBACK -> R.string.signin_error_callback_rejected
        diagnostics.category == FailureCategory.OFFLINE || diagnostics.category == FailureCategory.DNS ->
            R.string.signin_error_no_network
        // Timeouts, TLS, HTTP and transport failures all show the same server message, and any
        // category not named here falls through to the generic text.
        diagnostics.category in setOf(FailureCategory.TIMEOUT, FailureCategory.TLS, FailureCategory.HTTP, FailureCategory.TRANSPORT) ->
            R.string.signin_error_server
        else -> R.string.signin_error_generic
    }
    return stringResource(resource)
}

@Composable
private fun reasonMessage(reason: SignedOutReason): String = stringResource(
    when (reason) {
        // As a when expression over the enum without an else branch, this must name every constant
        // to compile, so adding a SignedOutReason forces a message choice here.
        SignedOutReason.PLATFORM_UNAVAILABLE -> R.string.signin_error_platform
        SignedOutReason.RESTORE_REJECTED -> R.string.signin_error_restore_failed
        SignedOutReason.PERSIST_INCOMPLETE -> R.string.signin_error_persist_failed
        SignedOutReason.UNREADABLE_DATA -> R.string.signin_error_unreadable
        SignedOutReason.WIPE_INCOMPLETE -> R.string.signin_error_delete_failed
        SignedOutReason.NONE -> R.string.signin_error_generic
    },
)

/**
 * It strips underscores from the constant name, so WIPE_INCOMPLETE becomes "STATE-WIPEINCOMPLETE".
 * Renaming a constant changes the code users see.
 */
private fun reasonSupportCode(reason: SignedOutReason): String = "STATE-${reason.name.replace("_", "")}"
