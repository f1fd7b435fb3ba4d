/*
 * Hosts the page recipients panel with the detail snapshot's page id and status and the caller's
 * callbacks, turning the panel's busy reports into writes on a shared busy state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePagePresentation

internal class RecipientsPanelContent(
    private val api: ForwardslashApi,
    private val snapshot: NativePageDetail,
    private val enabled: Boolean,
    private val onSessionExpired: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val onOpenContact: (String) -> Unit,
    private val onOpenCampaign: (String) -> Unit,
    private val presentation: NativePagePresentation,
) {
    @Composable
    fun Content() {
        PageRecipientsPanel(
            api = api,
            pageId = snapshot.page.id,
            pageStatus = snapshot.page.status,
            enabled = enabled,
            onSessionExpired = onSessionExpired,
            onBusyChanged = remember(busy) { { value: Boolean -> busy.value = value } },
            onOpenContact = onOpenContact,
            onOpenCampaign = onOpenCampaign,
            presentation = presentation,
        )
    }
}
