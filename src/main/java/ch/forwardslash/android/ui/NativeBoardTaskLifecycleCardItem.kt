/*
 * Wraps NativeBoardTaskLifecycleCardContent in an FsCard. The command, the display state and both
 * request states pass through unchanged, so callers get the lifecycle command's text and buttons
 * inside a card frame.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import kotlin.Pair

@Composable
internal fun NativeBoardTaskLifecycleCardItem(
    command: NativeBoardTaskLifecycleCommand,
    state: NativeBoardTaskLifecycleState,
    reviewState: MutableState<NativeBoardTaskLifecycleReview?>,
    releaseState: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>
) = FsCard { NativeBoardTaskLifecycleCardContent(command, state, reviewState, releaseState) }
