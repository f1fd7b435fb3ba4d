/*
 * Draws a text button that disconnects one personal mailbox. Each tap builds a disconnect command
 * for the mailbox's id and passes it to personalMailboxesScreenWrite, along with the screen's
 * shared state holders, coroutine scope, API client and session callback. The command's
 * retainLocalCopies option is read from a separate state holder at tap time. The click lambda is
 * remembered in the composer and rebuilt only when a compared input changes. The enabled field
 * decides whether taps are accepted.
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
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Unlike the command button, this class stores no command; it keeps the mailbox and the
 * retain-copies holder so a command can be made on each tap.
 */
private class DisconnectButton(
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
	private val mailbox: PersonalMailbox,
	private val retainCopiesState: MutableState<Boolean>,
	private val enabled: Boolean
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		sourceInformation(composer, "C198@14906L134,198@14885L198:PersonalMailboxesScreen.kt#a71vsw")
		// When the low two bits of changed equal 2 and the composer is skipping, the earlier
		// output is kept and no group or trace is opened.
		if((changed and 0x3) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}
		if(isTraceInProgress()) {
			traceEventStart(658822560, changed, -1, "ch.forwardslash.android.ui.PersonalMailboxesScreen.<anonymous>.<anonymous> (PersonalMailboxesScreen.kt:198)")
		}
		composer.startReplaceGroup(-1065693180)
		sourceInformation(composer, "CC(remember):PersonalMailboxesScreen.kt#9igjgp")
		val target = mailbox
		val retainCopies = retainCopiesState
		val tests = unknownTests
		val coroutineScope = scope
		val settings = settingsState
		val loading = loadingState
		val busy = busyState
		val viewerEmail = viewerEmailState
		val pending = pendingState
		val error = errorState
		val notice = noticeState
		val sessionExpired = onSessionExpired
		val jobMap = jobs
		val jobErrorMap = jobErrors
		val client = api
		val confirmation = confirmationState
		val disconnectTarget = disconnectTargetState
		val workspace = workspaceId
		// The click handler is rebuilt only when one of the captured values changed
		val invalid = composer.changed(settings) or composer.changed(loading) or composer.changed(busy) or composer.changed(viewerEmail) or composer.changed(pending) or composer.changed(tests) or composer.changed(error) or composer.changed(notice) or composer.changedInstance(coroutineScope) or composer.changedInstance(client) or composer.changed(sessionExpired) or composer.changed(confirmation) or composer.changed(disconnectTarget) or composer.changed(jobMap) or composer.changed(jobErrorMap) or composer.changed(workspace) or composer.changedInstance(target) or composer.changed(retainCopies)
		var rememberedValue = composer.rememberedValue()
		if(invalid || rememberedValue === Composer.Empty) {
			// The command is built on each tap. For example, switching retain copies from false to
			// true and then tapping sends retainLocalCopies true, because the holder is read when
			// the lambda runs. A new random UUID gives every tap its own id.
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
					MailboxCommand(
						"disconnect",
						mailbox.id,
						JSONObject().put("retainLocalCopies", retainCopiesState.value),
						UUID.randomUUID().toString()
					)
				)
			}
			composer.updateRememberedValue(onClick)
			rememberedValue = onClick
		}
		composer.endReplaceGroup()
		// The remembered lambda becomes onClick and the shared lambda-11 instance is the content;
		// enabled comes straight from the constructor.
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
			`ComposableSingletons$PersonalMailboxesScreenKt`.`lambda-11`,
			composer,
			805306368,
			506
		)
		if(isTraceInProgress()) {
			traceEventEnd()
		}
	}
}
