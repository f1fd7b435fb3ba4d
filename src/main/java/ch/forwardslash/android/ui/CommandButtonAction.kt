/*
 * Draws a text button for one submission command. A click only launches writePageSubmissions on
 * the given coroutine scope and hands it every shared screen state. Because MutableState objects
 * are passed by reference, the loading, busy, error, notice, confirmation and export states it
 * receives are the same ones the screen observes.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSubmissions
import ch.forwardslash.android.data.PageSubmissionCommand

import kotlinx.coroutines.CoroutineScope

internal data class CommandButtonAction(
    val parentEnabled: Boolean,
    val loading: MutableState<Boolean>,
    val busy: MutableState<Boolean>,
    val page: MutableState<NativePageSubmissions?>,
    val fresh: MutableState<Boolean>,
    val pendingJson: MutableState<String?>,
    val confirmation: MutableState<PageSubmissionCommand?>,
    val error: MutableState<String?>,
    val notice: MutableState<String?>,
    val onBusyChanged: (Boolean) -> Unit,
    val api: ForwardslashApi,
    val presentation: NativePagePresentation,
    val scope: CoroutineScope,
    val onSessionExpired: () -> Unit,
    val export: MutableState<CrmReportResult?>,
    val pageId: String,
    val command: PageSubmissionCommand,
    val enabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Only enabled controls the button here. parentEnabled is not used for that and is just
        // forwarded to the write call.
        TextButton(
            onClick = {
                scope.writePageSubmissions(parentEnabled, onBusyChanged, api, presentation, loading, busy, page, fresh, pendingJson, confirmation, error, notice, onSessionExpired, export, pageId, command)
            },
            enabled = enabled,
        ) {
            // Any action other than retry, including an unrecognized one, is labelled Delete.
            Text(if (command.action == "retry") "Requeue" else "Delete")
        }
    }
}
