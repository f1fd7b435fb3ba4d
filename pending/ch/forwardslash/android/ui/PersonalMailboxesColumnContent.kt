/*
 * Renders one personal mailbox as a column: its status lines, its sync job details and only the
 * action buttons the server enables in mailbox.actions. All state lives in the caller's
 * MutableState and snapshot maps, which Content reads while drawing and assigns when a button is
 * pressed. Sync now passes a new command straight to write. Send test and Disconnect only store a
 * command or the mailbox in confirmation or disconnectTarget, for other code to act on. Job
 * details come from jobs and jobErrors keyed by mailbox id, and Check job calls
 * pollMailboxSyncJob.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MAILBOX_JOB_STATES
import ch.forwardslash.android.data.MAILBOX_STATES
import ch.forwardslash.android.data.MailboxCommand
import ch.forwardslash.android.data.MailboxJob
import ch.forwardslash.android.data.PersonalMailbox
import ch.forwardslash.android.data.PersonalMailboxSettings
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * The caller owns every mutable field here; this class only reads and assigns them, and enabled is
 * a plain Boolean fixed for the instance that gates the Sync now, Send test and Disconnect
 * buttons.
 */
private class PersonalMailboxesColumnContent(
    private val mailbox: PersonalMailbox,
    private val settings: MutableState<PersonalMailboxSettings?>,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val viewerEmail: MutableState<String>,
    private val pending: MutableState<MailboxCommand?>,
    private val unknownTests: SnapshotStateMap<String, Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val confirmation: MutableState<MailboxCommand?>,
    private val disconnectTarget: MutableState<PersonalMailbox?>,
    private val jobs: SnapshotStateMap<String, MailboxJob>,
    private val jobErrors: SnapshotStateMap<String, String>,
    private val workspaceId: String,
    private val enabled: Boolean,
    private val enableNewTest: MutableState<String?>,
    private val retainCopies: MutableState<Boolean>,
    private val polling: MutableState<Boolean>,
) {
    @Composable fun ColumnScope.Content() {
        Text(mailbox.name, style = MaterialTheme.typography.titleMedium)
        mailbox.address?.let { Text(it) }
        // A state with no entry in MAILBOX_STATES makes the lookup return null, which the string
        // template prints as the word null.
        Text("${mailbox.owner} · ${MAILBOX_STATES[mailbox.state]}")
        Text("Sending: ${if (mailbox.sending) "Available" else "Unavailable"} · Syncing: ${if (mailbox.syncing) "Available" else "Unavailable"}")
        Text("Last successful sync: ${dateLabel(mailbox.lastSync)}")
        mailbox.renewal?.let {
            Text("Subscription renewal: ${dateLabel(it)}")
        }
        mailbox.lag?.let {
            Text("Reported sync lag: $it seconds")
        }
        if (mailbox.folderErrorCount > 0) {
            Text(
                "${mailbox.folderErrorCount} folders need attention.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Only an explicit true shows the button; a missing key or false hides it.
        if (mailbox.actions["syncNow"] == true) {
            // The button is shown but disabled unless the mailbox state is connected or partial.
            TextButton(
                {
                    // Each press builds a new MailboxCommand with a fresh random UUID, so two
                    // presses give two distinct commands.
                    write(
                        unknownTests,
                        scope,
                        settings,
                        loading,
                        busy,
                        viewerEmail,
                        pending,
                        error,
                        notice,
                        onSessionExpired,
                        jobs,
                        jobErrors,
                        api,
                        confirmation,
                        disconnectTarget,
                        workspaceId,
                        MailboxCommand(
                            "sync",
                            mailbox.id,
                            null,
                            UUID.randomUUID().toString(),
                        ),
                    )
                },
                enabled = enabled && mailbox.state in setOf("connected", "partial"),
            ) { Text("Sync now") }
        }
        // This whole block appears only when jobs holds an entry under this mailbox's id.
        jobs[mailbox.id]?.let { job ->
            Text("Workspace sync: ${MAILBOX_JOB_STATES[job.status]} · ${job.id}")
            job.attempts?.let { Text("Attempts: $it") }
            // Null or zero shows nothing; a count of 3 shows "3 sync components reported failure."
            job.failedComponents
                ?.takeIf { it > 0 }
                ?.let {
                    Text(
                        "$it sync components reported failure.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            job.completedAt?.let { Text("Completed ${dateLabel(it)}") }
            jobErrors[mailbox.id]?.let { FsBanner(it, isError = true) }
            // While polling.value is true the button is disabled, so it cannot start a second poll
            // on top of a running one.
            TextButton(
                {
                    pollMailboxSyncJob(
                        jobs,
                        scope,
                        polling,
                        onSessionExpired,
                        jobErrors,
                        api,
                    )
                },
                enabled = !polling.value,
            ) { Text("Check job") }
        }
        // A true entry marks a test send whose outcome is unknown; it also disables Send test
        // below.
        if (unknownTests[mailbox.id] == true) {
            Text(
                "A test send is unconfirmed. It has no safe replay contract. Check your inbox and sent mail before requesting another.",
            )
            // The press only records this mailbox id in enableNewTest and leaves unknownTests
            // unchanged, so Send test stays disabled until that entry stops being true.
            TextButton(
                { enableNewTest.value = mailbox.id },
                enabled = !busy.value,
            ) { Text("I checked sent mail; allow a new request") }
        }
        if (mailbox.actions["sendTest"] == true) {
            TextButton(
                {
                    // Nothing is sent here: the command is stored in confirmation, and its UUID is
                    // fixed at press time.
                    confirmation.value = MailboxCommand(
                        "test",
                        mailbox.id,
                        null,
                        UUID.randomUUID().toString(),
                    )
                },
                enabled = enabled &&
                    unknownTests[mailbox.id] != true &&
                    mailbox.state in setOf("connected", "partial"),
            ) { Text("Send test…") }
        }
        if (mailbox.actions["reconnect"] == true) {
            Text(
                "Reconnect this provider through an authenticated web Settings session. Native OAuth return is not available yet.",
            )
        }
        if (
            mailbox.actions["disconnect"] == true &&
            mailbox.state != "disconnected"
        ) {
            // The check above hides this button once the state is disconnected, even when the
            // action is offered.
            TextButton(
                {
                    disconnectTarget.value = mailbox
                    // Resetting retainCopies on every press means each disconnect starts with it
                    // set to true, whatever was chosen before.
                    retainCopies.value = true
                },
                enabled = enabled,
            ) { Text("Disconnect…") }
        }
        // No action is available to the viewer on this mailbox.
        if (mailbox.actions.values.none { it }) {
            // An empty actions map also reaches this line, since none returns true on an empty
            // collection.
            Text("This mailbox is managed by its owner or the workspace.")
        }
    }
}
