/*
 * Shows one line above search results: a no-matches notice when the hit list is empty, otherwise a
 * fixed caption.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeTeamChatSearchHit

@Composable
internal fun HitsSummary(hits: List<NativeTeamChatSearchHit>) {
    Text(
        if (hits.isEmpty()) "No matching messages in this search."
        else "Search snapshots · newest matches first · up to 20 results",
    )
}
