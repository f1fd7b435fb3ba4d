package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePrivacyCommand
import ch.forwardslash.android.data.NativePrivacyReview
import ch.forwardslash.android.data.NativePrivacySnapshot
import ch.forwardslash.android.data.currentNativePrivacyReview
import kotlinx.coroutines.CoroutineScope

// Writes the command only while the review it was built from is still the current one.
@Composable internal fun WriteButton(
    token: NativePrivacyReview, state: NativeContactPrivacyState, scope: CoroutineScope,
    api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String,
    command: NativePrivacyCommand, valid: Boolean, reviewDelegate: MutableState<NativePrivacyReview?>,
    releaseDelegate: MutableState<Pair<NativePrivacyReview, NativePrivacySnapshot>?>,
    editorRevisionDelegate: MutableState<Long>, editorOpenDelegate: MutableState<Boolean>,
) { TextButton({ if (currentNativePrivacyReview(token, reviewDelegate.value, state.visible, state.generation, state.accessGeneration)) write(state, scope, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorOpenDelegate, api, onSessionExpired, workspaceId, command) }, enabled = valid) { WriteButtonLabel() } }
