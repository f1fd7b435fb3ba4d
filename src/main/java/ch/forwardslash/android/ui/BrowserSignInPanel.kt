/*
 * Renders a Compose sign-in panel that starts one of three device requests and reports the outcome
 * in a status line: browser approval (plain or through a named provider), a pairing code, or a
 * workspace key. The local functions begin, cancel and open share the remembered state. begin
 * launches a coroutine tagged with a fresh random id stored in activeId, and every later step
 * checks that id, so a replaced or cancelled request never writes state. Once a request succeeds,
 * onApproved receives the id, and the ConnectionAdmission it returns picks the final message.
 * Leaving composition, or receiving a new api, cancels any running request.
 */
package ch.forwardslash.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.auth.ConnectionAdmission
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * onApproved is suspended on the panel's coroutine scope with the request id after approval,
 * pairing or key verification returns, and decides which success message is shown.
 */
@Composable
internal fun BrowserSignInPanel(
    api: ForwardslashApi,
    onApproved: suspend (String) -> ConnectionAdmission,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var awaitingAccountCompletion by remember { mutableStateOf(false) }
    var fallbackExpanded by remember { mutableStateOf(false) }
    // Set by every open call and cleared by cancel. While a request is pending, it decides whether
    // Open app approval is offered.
    var browserUrl by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    var providerKey by remember { mutableStateOf("") }
    var keyExpanded by remember { mutableStateOf(false) }
    var pairingCode by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf(false) }
    // Match number returned by startBrowserSignIn; the prompt to choose it is shown only while
    // this is non-null.
    var selectedNumber by remember { mutableStateOf<Int?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // Id of the one request still allowed to change state; null means none is.
    var activeId by remember { mutableStateOf<String?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }

    // activeId is cleared before the job is cancelled, so the coroutine's checks and its finally
    // block see a different id and leave state alone. The server request is cancelled only if one
    // existed. email and status are kept.
    fun cancel() {
        browserUrl = null
        val id = activeId
        activeId = null
        job?.cancel()
        job = null
        pending = false
        selectedNumber = null
        pairingCode = ""
        providerKey = ""
        if (id != null) api.cancelBrowserSignIn(id)
    }

    // browserUrl is recorded even when no activity can be started. A failed launch becomes a
    // status message instead of an exception.
    fun open(url: String) {
        browserUrl = url
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            status = "No browser is available. Install or enable a browser, then try again."
        } catch (e: SecurityException) {
            status = "This device could not open the browser. Check browser permissions and try again."
        }
    }

    // key takes precedence over manual, and with neither set the browser path runs, passing
    // provider (null for plain email sign-in).
    fun begin(
        provider: String? = null,
        manual: Boolean = false,
        key: Boolean = false,
    ) {
        // Ignores presses while a request is running; callers that want to restart call cancel
        // first, which clears pending.
        if (pending) return
        // These are read before cancel() because cancel empties pairingCode and providerKey. The
        // code is trimmed, but the key is passed as typed.
        val enteredCode = pairingCode.trim()
        val enteredKey = providerKey
        cancel()
        // One random id serves both as the server-side request id and as the token the coroutine
        // compares with activeId.
        val id = UUID.randomUUID().toString()
        activeId = id
        pending = true
        status = null
        val address = email.trim()
        job = scope.launch {
            try {
                if (key) {
                    withContext(Dispatchers.IO) { api.connectWorkspaceKey(enteredKey, id) }
                } else if (manual) {
                    withContext(Dispatchers.IO) { api.redeemBrowserCode(enteredCode, id) }
                } else {
                    val started = withContext(Dispatchers.IO) { api.startBrowserSignIn(address, provider, id) }
                    ensureActive()
                    // A cancel or a new begin during the network call changes activeId, so this
                    // request stops without touching state.
                    if (activeId != id) return@launch
                    selectedNumber = started.matchNumber
                    open(started.browserUrl)
                    // Poll the browser approval until it resolves or this request is replaced.
                    while (isActive && activeId == id) {
                        // Polls every two seconds. For example, approval seen on the third poll
                        // ends the loop after about six seconds of waiting.
                        delay(2000L)
                        // expired and denied throw IllegalStateException through error(), and its
                        // message becomes the status below. Any unknown value throws
                        // CancellationException, which ends quietly while the finally block still
                        // cancels the server request.
                        when (withContext(Dispatchers.IO) { api.pollBrowserSignIn(id) }) {
                            "approved" -> break
                            "pending" -> Unit
                            "retrying" -> status = "The connection is interrupted. This request will retry until it expires; you can cancel at any time."
                            "expired" -> error("This sign-in request expired. Start a new request.")
                            "denied" -> error("Browser approval was declined. Start again when ready.")
                            else -> throw CancellationException()
                        }
                    }
                }
                // The key and pairing paths arrive here as soon as their api call returns; any
                // exception they throw goes to the catch blocks.
                ensureActive()
                if (activeId != id) return@launch
                // Because onApproved suspends, activeId is checked again afterwards, in case
                // cancel ran meanwhile.
                val admission = onApproved(id)
                if (activeId == id) {
                    // Clearing activeId here makes the finally block skip cancelBrowserSignIn, so
                    // an approved request is not cancelled on the server.
                    activeId = null
                    pending = false
                    selectedNumber = null
                    pairingCode = ""
                    // Any admission other than ADMITTED is reported as a saved connection still
                    // awaiting the account check.
                    status = if (admission == ConnectionAdmission.ADMITTED) {
                        "Signed in securely."
                    } else {
                        "Your secure connection is saved. Retry the account check when online."
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation ends the request quietly; the finally block cleans up.
            } catch (error: Exception) {
                if (activeId == id) {
                    // IllegalArgumentException gets a fixed hint about the inputs; other
                    // exceptions show their own message, with a fallback when it is null.
                    status = if (error is IllegalArgumentException) {
                        "Check your email or pairing code and start again."
                    } else {
                        error.message ?: "Browser sign-in could not be completed."
                    }
                }
            } finally {
                // Cleans up after errors and after the quiet CancellationException for an unknown
                // status. When cancel() caused the cancellation, activeId is already null and
                // nothing runs.
                if (activeId == id) {
                    api.cancelBrowserSignIn(id)
                    activeId = null
                    pending = false
                    selectedNumber = null
                    pairingCode = ""
                }
            }
        }
    }

    // Keyed on api, so a new api instance also cancels the request made through the old one.
    DisposableEffect(api) {
        onDispose { cancel() }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Acme", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurface)
        Text("Continue with your browser", style = MaterialTheme.typography.titleLarge)
        // The keyboard Done action follows the same rule as the Sign in button: nothing starts
        // unless the email contains '@'.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            enabled = !pending,
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (!pending && email.contains('@')) begin() }),
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            "Use the email address of your existing Acme account, including for provider sign-in.",
            style = MaterialTheme.typography.bodySmall,
        )
        Button(
            onClick = { begin() },
            enabled = !pending && email.contains('@'),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign in") }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each provider name is shown with only its first letter uppercased, so linkedin
            // appears as Linkedin.
            listOf("google", "microsoft", "linkedin").forEach { provider ->
                TextButton(
                    onClick = { begin(provider = provider) },
                    enabled = !pending && email.contains('@'),
                ) { Text(provider.replaceFirstChar { it.uppercase(Locale.ROOT) }) }
            }
        }
        // Stays enabled while pending: it cancels any running request, then opens account creation
        // and shows the follow-up button.
        TextButton(
            onClick = {
                cancel()
                awaitingAccountCompletion = true
                status = "Create and verify your account in the browser, then return here. Enter that verified email above and choose I've created my account to start a new device request."
                open(api.browserEntry(true))
            },
        ) { Text("Create account") }
        if (awaitingAccountCompletion) {
            // cancel() resets pending first, so the guard in begin passes and a fresh browser
            // request starts with the current email.
            TextButton(
                onClick = {
                    cancel()
                    awaitingAccountCompletion = false
                    begin()
                },
                enabled = email.contains('@'),
            ) { Text("I've created my account") }
        }
        if (selectedNumber != null) {
            // The number must be chosen in the website to match this device's request.
            Text("Choose number $selectedNumber in website Settings > Apps.", style = MaterialTheme.typography.titleMedium)
            Text(
                "After website sign-in, use Open app approval if needed, approve this device, then return here. Requests expire after about two minutes.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (pending) {
            CircularProgressIndicator()
            // Offered only after open has run since the last cancel, which on the request path
            // happens once startBrowserSignIn returns.
            if (browserUrl != null) {
                TextButton(onClick = { open(api.browserEntry()) }) { Text("Open app approval") }
            }
            TextButton(onClick = { cancel() }) { Text("Cancel") }
        }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Both fallback toggles are disabled while a request runs, but an already expanded section
        // stays visible.
        TextButton(onClick = { fallbackExpanded = !fallbackExpanded }, enabled = !pending) { Text("Use pairing code") }
        if (fallbackExpanded) {
            OutlinedTextField(
                value = pairingCode,
                onValueChange = { pairingCode = it },
                enabled = !pending,
                label = { Text("Pairing code") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(
                onClick = { begin(manual = true) },
                enabled = !pending && pairingCode.isNotBlank(),
            ) { Text("Pair app") }
        }
        TextButton(onClick = { keyExpanded = !keyExpanded }, enabled = !pending) { Text("Use workspace key") }
        if (keyExpanded) {
            OutlinedTextField(
                value = providerKey,
                onValueChange = { providerKey = it },
                enabled = !pending,
                label = { Text("Workspace key") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The key is checked with isNotEmpty and the pairing code with isNotBlank, matching
            // how begin trims only the code.
            TextButton(onClick = { begin(key = true) }, enabled = !pending && providerKey.isNotEmpty()) { Text("Use key") }
            Text(
                "Use an authorized workspace key from website Settings > API & MCP. It is verified with /api/auth/whoami and kept separate from browser sessions and optional MCP credentials.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // These links go through open, so they also set browserUrl and report a missing browser in
        // the status line.
        Row {
            listOf("Forgot password" to "forgot-password", "Terms" to "terms", "Privacy" to "privacy").forEach { (label, target) ->
                TextButton(onClick = { open("https://acme.example/$target") }, enabled = !pending) { Text(label) }
            }
        }
        Text(
            "Passwords and provider verification stay in your browser. Return here after approving this device.",
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider()
    }
}
