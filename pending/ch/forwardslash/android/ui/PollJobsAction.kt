/*
 * Packages a call to pollJobs together with its captured state, so it can be passed as a plain
 * callback.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailboxJob

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance go anywhere a no-argument callback is expected.
 */
internal class PollJobsAction(
    private val jobs: SnapshotStateMap<String, MailboxJob>,
    private val scope: CoroutineScope,
    private val polling: MutableState<Boolean>,
    private val onSessionExpired: () -> Unit,
    private val jobErrors: SnapshotStateMap<String, String>,
    private val api: ForwardslashApi
) : () -> Unit {
    override fun invoke() {
        // Each invocation passes the same captured maps, scope and state.
        pollJobs(jobs, scope, polling, onSessionExpired, jobErrors, api)
    }
}
