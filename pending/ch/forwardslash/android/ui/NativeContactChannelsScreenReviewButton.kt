/*
 * Renders the add button for a contact-channel review. A click passes the shared screen state and
 * delegates to write, but only while this review token is still current for the visible screen.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import ch.forwardslash.android.R
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeContactChannelCommand
import ch.forwardslash.android.data.NativeContactChannelReview
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.currentNativeContactChannelReview

import kotlinx.coroutines.CoroutineScope

/**
 * Holds one review token plus the mutable delegates that it shares with the load button and the
 * disposable.
 */
internal class NativeContactChannelsScreenReviewButton(
    private val token: NativeContactChannelReview,
    private val state: NativeContactChannelState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val command: NativeContactChannelCommand?,
    private val valid: Boolean,
    private val reviewDelegate: MutableState<NativeContactChannelReview?>,
    private val releaseDelegate: MutableState<Pair<NativeContactChannelReview, NativeContactChannelSnapshot>?>,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorKeyDelegate: MutableState<String?>,
) {
    /**
     * The click lambda is remembered against the listed keys. The delegates need not be keys
     * because they are read when the button is clicked, and valid only sets enabled.
     */
    @Composable
    operator fun invoke() =
        TextButton(
            onClick = remember(token, state, scope, api, onSessionExpired, workspaceId, command) {{
                // Only write while this review is still the current one for the visible screen
                if (currentNativeContactChannelReview(token, reviewDelegate.value, state.visible, state.generation, state.accessGeneration)) {
                    // The check reads reviewDelegate.value, visible and both generation counters
                    // at click time, so a later dispose that bumps generation or clears the review
                    // is seen.
                    write(state, scope, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorKeyDelegate, api, onSessionExpired, workspaceId, command)
                }
            }},
            enabled = valid,
        ) { Text(stringResource(R.string.nativeContactChannelsAdd)) }
}
