/*
 * Renders a card for a privacy command whose outcome is still uncertain, with a button to release
 * the interlock. Clicking that button writes into releaseState a review paired with the current
 * evidence snapshot. The review is stamped with the state's generation and access generation, and
 * the caller acts on that value.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativePrivacyCommand
import ch.forwardslash.android.data.NativePrivacyReview
import ch.forwardslash.android.data.NativePrivacySnapshot
import ch.forwardslash.android.data.matchesNativePrivacySource

import kotlin.Pair

@Composable
internal fun LazyItemScope.NativeContactReviewCard(
    state: NativeContactPrivacyState,
    command: NativePrivacyCommand,
    releaseState: MutableState<Pair<NativePrivacyReview, NativePrivacySnapshot>?>,
) {
    FsCard {
        Column {
            // Shows the command's action and its source contact id.
            Text("Original ${command.action} remains uncertain: ${command.source.contact.contactId}")
            Text("Its captured request is retained without replay across navigation.")
            // The release button exists only while evidence is present. It is enabled only if the
            // state is visible, fresh, not loading and not busy, and matchesNativePrivacySource
            // accepts the evidence for this command.
            state.evidence?.let { evidence ->
                TextButton(
                    onClick = {
                        releaseState.value =
                            NativePrivacyReview(command, state.generation, state.accessGeneration) to evidence
                    },
                    enabled = state.visible && state.fresh && !state.loading && !state.busy &&
                        matchesNativePrivacySource(command, evidence),
                ) { Text("Release privacy interlock after exact history read") }
            }
        }
    }
}
