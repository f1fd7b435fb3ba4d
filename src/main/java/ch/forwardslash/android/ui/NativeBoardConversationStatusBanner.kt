/*
 * Shows one of three fixed messages explaining why another Board/task write is held back, chosen
 * from the conversation state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardConversationStatusBanner(state: NativeBoardConversationState) {
    // pending is checked before requiredRead. When both are null, the message about a retained
    // unsent comment is shown.
    FsBanner(if (state.pending != null) "An original comment was dispatched. It will not be resent; review actual source for local tracking release."
        else if (state.requiredRead != null) "The original request requires a separately begun actual source read before another Board/task write."
        else "An unsent original comment is retained. Review or discard it before another Board/task write.")
}
