/*
 * Shows the form detail panel for the selected inbox item by handing over its itemId, the
 * session-expiry callback, and the callbacks that open a contact or a page from a string.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxItem

@Composable
internal fun LazyItemScope.FormDetailItem(
    api: ForwardslashApi,
    selected: InboxItem,
    onSessionExpired: () -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenPage: (String) -> Unit,
) {
    InboxFormDetailPanel(
        api,
        selected.itemId,
        onSessionExpired,
        onOpenContact,
        onOpenPage,
    )
}
