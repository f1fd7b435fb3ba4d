/*
 * Draws one text button that, when tapped, passes a fixed mailbox command to
 * personalMailboxesScreenWrite along with the screen's shared state holders, coroutine scope, API
 * client and session callback. The object is invoked with a composer and a change mask. It keeps
 * the click lambda in the composer's remembered slot so recompositions reuse it. The enabled field
 * alone decides whether taps are accepted.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MailboxCommand
import ch.forwardslash.android.data.MailboxJob
import ch.forwardslash.android.data.PersonalMailbox
import ch.forwardslash.android.data.PersonalMailboxSettings
import kotlinx.coroutines.CoroutineScope

/**
 * The state fields are shared holders, not copies, so anything written through them is seen by
 * every other reader of the same holders.
 */
private class CommandButton(
	private val settingsState: MutableState<PersonalMailboxSettings?>,
	private val loadingState: MutableState<Boolean>,
	private val busyState: MutableState<Boolean>,
	private val viewerEmailState: MutableState<String>,
	private val pendingState: MutableState<MailboxCommand?>,
	private val unknownTests: SnapshotStateMap<String, Boolean>,
	private val errorState: MutableState<String?>,
	private val noticeState: MutableState<String?>,
	private val scope: CoroutineScope,
	private val api: ForwardslashApi,
	private val onSessionExpired: () -> Unit,
	private val confirmationState: MutableState<MailboxCommand?>,
	private val disconnectTargetState: MutableState<PersonalMailbox?>,
	private val jobs: SnapshotStateMap<String, MailboxJob>,
	private val jobErrors: SnapshotStateMap<String, String>,
	private val workspaceId: String,
	private val command: MailboxCommand,
	private val enabled: Boolean
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		sourceInformation(composer, "C187@13772L18,187@13751L85:PersonalMailboxesScreen.kt#a71vsw")
		// When the low two bits of changed equal 2 and the composer is skipping, the previous
		// output stands; this exit comes before any group or trace is opened.
		if((changed and 0x3) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}
		if(isTraceInProgress()) {
			traceEventStart(-1498656654, changed, -1, "ch.forwardslash.android.ui.PersonalMailboxesScreen.<anonymous>.<anonymous> (PersonalMailboxesScreen.kt:187)")
		}
		// The replace group wraps only the remember step and is ended before the button is drawn.
		composer.startReplaceGroup(-1065729584)
		sourceInformation(composer, "CC(remember):PersonalMailboxesScreen.kt#9igjgp")
		val settings = settingsState
		val loading = loadingState
		val busy = busyState
		val viewerEmail = viewerEmailState
		val pending = pendingState
		val tests = unknownTests
		val error = errorState
		val notice = noticeState
		val coroutineScope = scope
		val client = api
		val sessionExpired = onSessionExpired
		val confirmation = confirmationState
		val disconnectTarget = disconnectTargetState
		val jobMap = jobs
		val jobErrorMap = jobErrors
		val workspace = workspaceId
		val mailboxCommand = command
		// The click handler is rebuilt only when one of the captured values changed
		val invalid = composer.changed(settings) or composer.changed(loading) or composer.changed(busy) or composer.changed(viewerEmail) or composer.changed(pending) or composer.changed(tests) or composer.changed(error) or composer.changed(notice) or composer.changedInstance(coroutineScope) or composer.changedInstance(client) or composer.changed(sessionExpired) or composer.changed(confirmation) or composer.changed(disconnectTarget) or composer.changed(jobMap) or composer.changed(jobErrorMap) or composer.changed(workspace) or composer.changedInstance(mailboxCommand)
		var rememberedValue = composer.rememberedValue()
		// Composer.Empty means the slot has never been filled, as on the first composition, so the
		// lambda is built then too.
		if(invalid || rememberedValue === Composer.Empty) {
			// The handler reads the constructor fields when it is tapped, so every tap sends the
			// same command instance.
			val onClick = {
				personalMailboxesScreenWrite(
					unknownTests,
					scope,
					settingsState,
					loadingState,
					busyState,
					viewerEmailState,
					pendingState,
					errorState,
					noticeState,
					onSessionExpired,
					jobs,
					jobErrors,
					api,
					confirmationState,
					disconnectTargetState,
					workspaceId,
					command
				)
			}
			composer.updateRememberedValue(onClick)
			rememberedValue = onClick
		}
		composer.endReplaceGroup()
		// The remembered lambda becomes onClick and the shared lambda-8 instance is the content;
		// the other arguments are passed through as given.
		TextButton(
			rememberedValue as Function0<Unit>,
			null,
			enabled,
			null,
			null,
			null,
			null,
			null,
			null,
			`ComposableSingletons$PersonalMailboxesScreenKt`.`lambda-8`,
			composer,
			805306368,
			506
		)
		if(isTraceInProgress()) {
			traceEventEnd()
		}
	}
}
