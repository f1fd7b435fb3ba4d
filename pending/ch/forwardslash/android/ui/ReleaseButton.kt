/*
 * Draws the release button and, on tap, checks again that the pending release pair belongs to this
 * review token and that the state's evidence equals the shown snapshot. If both hold and the state
 * accepts the release, the pending release is cleared and the screen reloads. All delegates are
 * shared with the caller, so clearing and reloading act on the same screen state.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ch.forwardslash.android.R
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePrivacyReview
import ch.forwardslash.android.data.NativePrivacySnapshot
import ch.forwardslash.android.data.currentNativePrivacyReview
import kotlinx.coroutines.CoroutineScope

// Releases only if the pending release still matches the current review and the shown evidence.
@Composable internal fun ReleaseButton(
    token: NativePrivacyReview, state: NativeContactPrivacyState, snapshot: NativePrivacySnapshot,
    scope: CoroutineScope, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String,
    contactId: String, valid: Boolean, releaseDelegate: MutableState<Pair<NativePrivacyReview, NativePrivacySnapshot>?>,
    queuedDelegate: MutableState<Boolean>, reviewDelegate: MutableState<NativePrivacyReview?>,
    editorRevisionDelegate: MutableState<Long>, editorOpenDelegate: MutableState<Boolean>,
) {
    // The checks run again at tap time because state can change after composition, and valid only
    // controls whether the button is enabled. Because of short-circuiting, state.release is called
    // only after both checks pass, and the pending release is cleared only when it succeeds.
    TextButton({ val release = releaseDelegate.value; if (currentNativePrivacyReview(token, release?.first, state.visible, state.generation, state.accessGeneration) && state.evidence == snapshot && state.release(token.command, snapshot)) { releaseDelegate.value = null; load(state, scope, queuedDelegate, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorOpenDelegate, contactId, api, onSessionExpired, workspaceId) } }, enabled = valid) { ReleaseButtonLabel() }
}

/**
 * Label text comes from a string resource in the labelLarge style.
 */
@Composable private fun ReleaseButtonLabel() = Text(stringResource(R.string.contact_privacy_release_button), style = MaterialTheme.typography.labelLarge)
