/*
 * The native CRM (legacy variant): holds the AppState and shows what it calls for. Loading
 * restores the saved connection; SignedOut shows the password sign-in, with browser approval,
 * pairing code and workspace key behind "Sign in with your browser"; Mfa asks for the code;
 * RestoreUnavailable offers a retry; SignedIn shows the CRM shell. Every sign-in step takes a
 * ticket from one SavedConnectionReadGuard, so only the newest read writes the state.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.auth.SavedConnectionReadGuard
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.BrowserSignInPanel
import ch.forwardslash.android.ui.FsBanner
import ch.forwardslash.android.ui.FsButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state and the guard are keyed on api, so a new api instance starts again at Loading with a
 * fresh guard. The coroutine scope and the busy flag carry over.
 */
@Composable
fun ForwardslashApp(api: ForwardslashApi) {
    val state = remember(api) { mutableStateOf<AppState>(AppState.Loading) }
    val connectionReads = remember(api) { SavedConnectionReadGuard() }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Sets busy before launching and clears it in finally, so the spinner stops whether the step
    // returns, throws or is cancelled.
    fun run(step: suspend () -> Unit) {
        busy = true
        scope.launch { try { step() } finally { busy = false } }
    }
    // Called when any screen reports an expired session. It invalidates the guard, drops the saved
    // connection and shows SignedOut with a message, all without a server call.
    val onSessionExpired = {
        connectionReads.invalidate()
        api.forgetSavedConnection()
        state.value = AppState.SignedOut("Your session has ended. Sign in again.")
    }
    Surface(color = MaterialTheme.colorScheme.background) {
        when (val current = state.value) {
            AppState.Loading -> SignInColumn("Checking your secure connection…") {
                CircularProgressIndicator()
                // Keyed on Unit, so the restore runs once each time the Loading branch enters
                // composition. Retry works by setting Loading again, which brings this branch back
                // and starts a new restore.
                LaunchedEffect(Unit) { restoreConnection(connectionReads, api, state) }
            }
            is AppState.RestoreUnavailable -> SignInColumn("Connection not checked") {
                FsBanner(current.message, isError = true)
                FsButton("Retry", { state.value = AppState.Loading })
                // Unlike Retry, this first drops the saved connection, inside run so that busy is
                // set while it happens.
                TextButton(onClick = { run { api.forgetSavedConnection(); state.value = AppState.SignedOut() } }) { Text("Sign in again") }
            }
            is AppState.SignedOut -> SignInColumn("Sign in to your workspace") {
                // Remembered inside this branch, so the email, password and browser toggle reset
                // whenever SignedOut leaves the screen, for example after Start again on the Mfa
                // screen.
                var email by remember { mutableStateOf("") }
                var password by remember { mutableStateOf("") }
                var browser by remember { mutableStateOf(false) }
                current.message?.let { FsBanner(it, isError = true) }
                if (browser) {
                    // The panel finishes through finishBrowserSignIn with the id it passes back.
                    // This path runs outside run, so it never sets busy.
                    BrowserSignInPanel(api) { id -> finishBrowserSignIn(connectionReads, api, state, id) }
                    TextButton(onClick = { browser = false }) { Text("Sign in with password") }
                } else {
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation())
                    // The ticket is taken at the click, before the step is launched, and is passed
                    // into signIn together with the guard.
                    FsButton("Sign in", { run { signIn(connectionReads, connectionReads.begin(), api, email, password, state) } }, loading = busy)
                    // Disabled while a password sign-in runs, so the view cannot switch to the
                    // browser panel in the middle of a request.
                    TextButton(onClick = { browser = true }, enabled = !busy) { Text("Sign in with your browser") }
                }
            }
            is AppState.Mfa -> SignInColumn("Two-step verification") {
                var code by remember { mutableStateOf("") }
                Text("Enter the code from your authenticator app.")
                current.message?.let { FsBanner(it, isError = true) }
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                // Like Sign in, this takes a fresh ticket on each tap and passes the current Mfa
                // state along with the code.
                FsButton("Verify", { run { completeMfa(connectionReads, connectionReads.begin(), current, api, code, state) } }, loading = busy)
                // Returns to the password form after invalidating the guard; the saved connection
                // is not forgotten here.
                TextButton(onClick = { connectionReads.invalidate(); state.value = AppState.SignedOut() }) { Text("Start again") }
            }
            is AppState.SignedIn -> CrmShell(
                api = api,
                account = current,
                onWorkspaceChanged = { state.value = it },
                onSessionExpired = onSessionExpired,
                // Logout ends the session on the server; forgetting the saved connection clears what remains here.
                onSignOut = {
                    connectionReads.invalidate()
                    run {
                        // The server logout runs on the IO dispatcher. The guard was already
                        // invalidated synchronously before run. Only after logout returns is the
                        // connection forgotten and SignedOut shown.
                        withContext(Dispatchers.IO) { api.logout() }
                        api.forgetSavedConnection()
                        state.value = AppState.SignedOut()
                    }
                },
            )
        }
    }
}

/**
 * The shared frame for every state before sign-in: a full-width, scrollable column with 24dp
 * padding and 12dp between the title and each child of content.
 */
@Composable
private fun SignInColumn(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}
