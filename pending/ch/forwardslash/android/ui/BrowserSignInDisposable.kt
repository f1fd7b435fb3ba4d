/*
 * Holds the API and eight pieces of panel state so that Compose's dispose callback can hand them
 * together to cancelBrowserSignInPanel. The constructor keeps MutableState references rather than
 * their values, so the call sees whatever they hold at disposal time.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Job

// Cancels any running browser sign-in when the panel leaves composition.
class BrowserSignInDisposable(
    private val api: ForwardslashApi,
    private val browserUrlState: MutableState<String?>,
    private val activeIdState: MutableState<String?>,
    private val jobState: MutableState<Job?>,
    private val pendingState: MutableState<String?>,
    private val numberState: MutableState<String?>,
    private val codeState: MutableState<String?>,
    private val workspaceKeyState: MutableState<String?>
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, and it only
     * forwards the stored references.
     */
    override fun dispose() {
        // Named arguments stop the six MutableState<String?> parameters from being silently
        // swapped.
        cancelBrowserSignInPanel(
            api = api,
            browserUrlState = browserUrlState,
            activeIdState = activeIdState,
            jobState = jobState,
            pendingState = pendingState,
            numberState = numberState,
            codeState = codeState,
            workspaceKeyState = workspaceKeyState
        )
    }
}
