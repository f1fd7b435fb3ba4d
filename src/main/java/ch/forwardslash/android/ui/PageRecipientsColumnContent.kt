/*
 * Renders the editor for one recipient's personal content: an error banner, a warning when the
 * recipient has changed, an optional Save action for a held command, a content-kind chooser and a
 * length-capped value field. The caller owns all state as MutableState holders, so edits made here
 * are visible to the caller. When Save is pressed, pageRecipientsWrite receives those same
 * holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageRecipient
import ch.forwardslash.android.data.NativePageRecipients
import ch.forwardslash.android.data.PageRecipientCommand

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PageRecipientsColumnContent(
    recipient: NativePageRecipient,
    held: PageRecipientCommand?,
    pendingJson: MutableState<String?>,
    parentEnabled: Boolean,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    page: MutableState<NativePageRecipients?>,
    fresh: MutableState<Boolean>,
    confirmation: MutableState<PageRecipientCommand?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    onBusyChanged: (Boolean) -> Unit,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    editing: MutableState<String?>,
    selectedJson: MutableState<String>,
    pageId: String,
    personalFresh: Boolean,
    personalKind: MutableState<String>,
    personalValue: MutableState<String>,
    personalUpdatedAt: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        error.value?.let { FsBanner(it, true) }
        // Compares the loaded recipient's timestamp with the one recorded for the draft. Any
        // difference, including one side being null, shows the warning, and the draft in
        // personalValue is left as it is.
        if (recipient.updatedAt != personalUpdatedAt.value) {
            FsBanner("This recipient changed. Close and reopen its current content before saving; your draft remains here.", true)
        }
        // Save appears only when a command is held. It is disabled while the parent is disabled or
        // while loading or busy is true, so it cannot be pressed during a load or write.
        held?.let { command ->
            TextButton(
                enabled = parentEnabled && !loading.value && !busy.value,
                onClick = {
                    pageRecipientsWrite(
                        parentEnabled, onBusyChanged, api, presentation, scope, pendingJson, loading, busy, page,
                        fresh, confirmation, error, notice, onSessionExpired, editing, selectedJson, pageId, command,
                    )
                },
            ) {
                Text("Save")
            }
        }
        PageChoice("Content", personalKind.value, listOf("text", "video"), personalFresh) { kind ->
            personalKind.value = kind
            // Switching the kind discards the value entered for the previous kind.
            personalValue.value = ""
        }
        // An edit that would exceed the cap is dropped whole rather than truncated. The cap is
        // 20,000 characters for text and 2,048 for any other kind, so pasting 3,000 characters
        // into a video field leaves the old value unchanged.
        OutlinedTextField(
            value = personalValue.value,
            onValueChange = { next ->
                if (next.length <= if (personalKind.value == "text") 20_000 else 2_048) personalValue.value = next
            },
            label = {
                Text(
                    when (personalKind.value) {
                        "url" -> "HTTP(S) address"
                        "text" -> "Message"
                        else -> "Image public ID"
                    },
                )
            },
            enabled = personalFresh,
            minLines = if (personalKind.value == "text") 5 else 1,
        )
        Text(
            "This replaces the recipient's personal content. Text is sanitized by the server. The native editor does not execute HTML or preview video.",
        )
    }
}
