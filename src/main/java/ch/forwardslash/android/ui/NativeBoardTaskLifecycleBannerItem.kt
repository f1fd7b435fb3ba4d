/*
 * Shows an FsBanner saying a separate original-source read is required for the board of a pending
 * lifecycle command.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReadNeed

/**
 * Only the action "delete" cites the task seq; every other action gets the creation-identity
 * wording.
 */
@Composable
internal fun NativeBoardTaskLifecycleBannerItem(need: NativeBoardTaskLifecycleReadNeed) = FsBanner(
    "A separately begun original-source read is required: Board " +
        "${need.command.source.boardId}" +
        (
            if (need.command.action == "delete")
                ", task#${need.command.source.seq}"
            else ", acknowledged creation identity"
            ) +
        ". A failed, older or unrelated read cannot clear this barrier."
)
