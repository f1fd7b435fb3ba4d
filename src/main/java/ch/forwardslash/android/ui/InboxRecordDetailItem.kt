/*
 * Shows the detail for a selected inbox record: first a shortcut button when the record is a
 * meeting, then the record detail panel, which gets the whole item along with callbacks for
 * session expiry and for opening companies, contacts and campaigns.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxItem

@Composable
internal fun LazyItemScope.RecordDetailItem(
    selected: InboxItem,
    onOpenMeeting: (String) -> Unit,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenCampaign: (String) -> Unit,
) {
    // The match is exact and case-sensitive, so a type such as "Meeting" gets no button and shows
    // only the panel.
    if (selected.type == "meeting") {
        TextButton(onClick = { onOpenMeeting(selected.itemId) }) { Text("Open Meeting Note") }
    }
    InboxRecordDetailPanel(
        api,
        selected,
        onSessionExpired,
        onOpenCompany,
        onOpenContact,
        onOpenCampaign,
    )
}
