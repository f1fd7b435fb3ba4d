/*
 * Shows the reply panel for the message being answered, passing that message's id and the
 * session-expiry callback.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxEmailMessage

@Composable
internal fun LazyItemScope.ReplyPanelItem(
    api: ForwardslashApi,
    replyTarget: InboxEmailMessage,
    onSessionExpired: () -> Unit,
    threadLoading: MutableState<Boolean>,
) {
    // The last argument is the negation of threadLoading, so it is false while the thread is
    // loading and true again once the flag clears.
    EmailReplyPanel(
        api,
        replyTarget.id,
        onSessionExpired,
        !threadLoading.value,
    )
}
