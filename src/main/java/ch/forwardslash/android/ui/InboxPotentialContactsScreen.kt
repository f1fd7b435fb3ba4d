/*
 * Shows two lists of possible new contacts, provider suggestions and unmatched inbound senders,
 * and lets the user accept, attach, create a company for, or ignore each one after a confirmation
 * dialog. Each list has its own loader with its own loading and error flags, and both load once
 * for each api value. Before a command is sent it is saved as JSON in pendingJson, which survives
 * recreation and is handed to the execute guard and to every row. If a send cannot be verified,
 * the command is either dropped or kept as held. A held sender command is then confirmed by
 * reading the sender's state rather than by sending it again.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialReceipt
import ch.forwardslash.android.data.InboxPotentialSender
import ch.forwardslash.android.data.ProviderPotentialContact
import ch.forwardslash.android.data.canExecuteInboxPotentialCommand
import ch.forwardslash.android.data.inboundPotentialOutcome
import ch.forwardslash.android.data.parseInboxPotentialCommand
import ch.forwardslash.android.data.parseInboxPotentialReceipt
import ch.forwardslash.android.data.parseInboxPotentialSenders
import ch.forwardslash.android.data.parseProviderPotentialContacts
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All state lives here, and child composables get values plus setter lambdas, so every change made
 * in a row, header or dialog flows back through these variables.
 */
@Composable
fun InboxPotentialContactsScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    enabled: Boolean,
    onOpenContact: (String) -> Unit,
    onOpenCompany: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on api so a new api instance resets lists, flags and errors; null means not loaded
    // yet, which differs from an empty list.
    val inboundState = remember(api) { mutableStateOf<List<InboxPotentialSender>?>(null) }
    var inbound by inboundState
    val providersState = remember(api) { mutableStateOf<List<ProviderPotentialContact>?>(null) }
    var providers by providersState
    val inboundLoadingState = remember(api) { mutableStateOf(false) }
    var inboundLoading by inboundLoadingState
    val providerLoadingState = remember(api) { mutableStateOf(false) }
    var providerLoading by providerLoadingState
    val inboundErrorState = remember(api) { mutableStateOf<String?>(null) }
    var inboundError by inboundErrorState
    val providerErrorState = remember(api) { mutableStateOf<String?>(null) }
    var providerError by providerErrorState
    // busy covers one send or one outcome check at a time; it is set before launching and cleared
    // in finally.
    val busyState = remember(api) { mutableStateOf(false) }
    var busy by busyState
    // Saved state survives configuration change while the remember(api) values above are rebuilt,
    // so a held command outlives the lists it was checked against.
    val pendingJsonState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingJson by pendingJsonState
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = rememberSaveable { mutableStateOf<String?>(null) }
    var notice by noticeState
    val confirmedContactState = rememberSaveable { mutableStateOf<String?>(null) }
    var confirmedContact by confirmedContactState
    val confirmedCompanyState = rememberSaveable { mutableStateOf<String?>(null) }
    var confirmedCompany by confirmedCompanyState
    // Plain remember means an open dialog or company picker closes on recreation, while the typed
    // company name and ignore reason are kept.
    val confirmationState = remember { mutableStateOf<InboxPotentialCommand?>(null) }
    var confirmation by confirmationState
    val selectedSenderState = remember { mutableStateOf<InboxPotentialSender?>(null) }
    var selectedSender by selectedSenderState
    val createNameState = rememberSaveable { mutableStateOf("") }
    var createName by createNameState
    val ignoreReasonState = rememberSaveable { mutableStateOf("") }
    var ignoreReason by ignoreReasonState
    val scope = rememberCoroutineScope()
    // Derived again from the saved string on every recomposition and passed to the header.
    val pending = parseInboxPotentialCommand(pendingJson)

    // Marks a command as finished: it drops the held JSON and the error, sets the notice, and
    // records the ids from the receipt for the header.
    fun confirmed(receipt: InboxPotentialReceipt, message: String) {
        pendingJson = null
        error = null
        notice = message
        confirmedContact = receipt.contactId
        confirmedCompany = receipt.companyId
    }

    fun loadInbound() {
        // A call made while a load is running is dropped, not queued.
        if (inboundLoading) return
        inboundLoading = true
        inboundError = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadInboundResponse(api) }
                // A 401 reports the expired session, and parsing still runs afterwards, so the
                // error text is usually set as well.
                if (response.status == 401) onSessionExpired()
                // If parsing fails the previous list is kept and only the error is set, so older
                // rows stay on screen.
                parseInboxPotentialSenders(response, "open")?.let { inbound = it }
                    ?: run { inboundError = response.message ?: "Unmatched senders could not be loaded." }
            } finally {
                // Clearing in finally also covers exceptions and cancellation; a flag left set
                // would block every later load.
                inboundLoading = false
            }
        }
    }

    fun loadProviders() {
        if (providerLoading) return
        providerLoading = true
        providerError = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadProvidersResponse(api) }
                if (response.status == 401) onSessionExpired()
                parseProviderPotentialContacts(response)?.also { contacts ->
                    providers = contacts
                    // pendingJson is read when the reload finishes, not when it starts. A held
                    // provider command whose suggestion now has a contactId counts as done. For
                    // example, a held accept for p1, with p1 now linked to contact c9, clears the
                    // hold and records c9 without sending anything.
                    val command = parseInboxPotentialCommand(pendingJson)
                    if (command?.provider == true) {
                        contacts.firstOrNull { it.id == command.id && it.contactId != null }?.let {
                            confirmed(
                                InboxPotentialReceipt(contactId = it.contactId),
                                "The current provider record links to a contact. No additional acceptance was sent.",
                            )
                        }
                    }
                } ?: run { providerError = response.message ?: "Provider suggestions could not be loaded." }
            } finally {
                providerLoading = false
            }
        }
    }

    // Runs once per api value; both loaders only launch coroutines, so the two requests run
    // concurrently.
    LaunchedEffect(api) {
        loadInbound()
        loadProviders()
    }

    fun executeCommand(command: InboxPotentialCommand) {
        // The guard gets the held command, enabled, busy, and the state of the list the command
        // belongs to (provider or inbound). When it refuses, nothing changes.
        if (!canExecuteInboxPotentialCommand(
                command,
                pending = parseInboxPotentialCommand(pendingJson),
                canWrite = enabled,
                busy = busy,
                feedLoaded = if (command.provider) providers != null else inbound != null,
                feedLoading = if (command.provider) providerLoading else inboundLoading,
                feedError = if (command.provider) providerError else inboundError,
            )
        ) return
        // True when this retries the command that is already held as pending.
        val recoveringSamePending = parseInboxPotentialCommand(pendingJson) == command
        // Compared before pendingJson is overwritten on the next line, so this tells whether the
        // send repeats the command already held.
        val encoded = command.toJson()
        // The command is saved as pending before the request starts, so an interrupted send still
        // leaves a record of the attempt. Clearing confirmation closes the dialog.
        pendingJson = encoded; busy = true; error = null; notice = null; confirmation = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { executeResponse(api, command) }
                if (response.status == 401) onSessionExpired()
                val receipt = parseInboxPotentialReceipt(response, command)
                if (receipt != null) {
                    // For accept, only created == false gives the existing-contact text; true or
                    // null gives the added text. Any action not named here gets the ignore text.
                    val message = when (command.action) {
                        "create_company" -> "Company and sender contact created."
                        "attach" -> "Sender attached to the selected company."
                        "accept" -> if (receipt.created == false) "The existing contact was returned. Outreach still requires its own checks." else "Contact added for review. This does not grant communication consent."
                        else -> "Sender ignored. Future email/SMS processing is blocked by the relevant ignore or do-not-call rule."
                    }
                    confirmed(receipt, message)
                    // Both lists reload, since an action on either kind can change the rows shown.
                    loadInbound()
                    loadProviders()
                } else {
                    // retainTargetCommand decides from the status and error code whether the
                    // command stays held. recoveringInterruptedAttempt is always false on this
                    // path.
                    if (!retainTargetCommand(
                            response.status,
                            response.errorCode,
                            validReceipt = false,
                            recovering = recoveringSamePending,
                        )
                    ) pendingJson = null
                    // A server message, when present, replaces the generic text.
                    error = response.message ?: "The action could not be verified."
                    // When a sender command stays held, this text replaces the server's, because
                    // the user must check the outcome rather than retry.
                    if (pendingJson != null && !command.provider) error = "The sender action is unresolved. It will not be sent again because the server does not protect this command from duplicates. Check its outcome."
                }
            } finally { busy = false }
        }
    }

    // Confirms a held command by reading the current state instead of sending it again.
    fun checkSenderOutcome(command: InboxPotentialCommand) {
        if (busy) return
        // Provider commands are checked by reloading providers. That reload clears the hold when
        // the suggestion now links to a contact, and it uses its own flag instead of busy.
        if (command.provider) { loadProviders(); return }
        busy = true; error = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { checkOutcomeResponse(api, command) }
                if (response.status == 401) onSessionExpired()
                // Asks for senders in the state the command should produce and takes the row with
                // the same id; a missing row gives null, and inboundPotentialOutcome decides
                // whether that row confirms the command.
                val sender = parseInboxPotentialSenders(response, command.outcomeState)
                    ?.firstOrNull { it.id == command.id }
                val receipt = inboundPotentialOutcome(sender, command)
                if (receipt != null) {
                    confirmed(receipt, "The sender's current state matches the requested outcome. No duplicate action was sent.")
                    loadInbound()
                } else {
                    // On failure pendingJson is left as it is, so the command stays held and can
                    // be checked again.
                    error = response.message ?: "No matching outcome could be confirmed. An open or absent row does not prove the earlier action failed. This action remains held."
                }
            } finally { busy = false }
        }
    }

    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            PendingCommandItem(
                pending, errorState, noticeState, confirmedContactState, onOpenContact, confirmedCompanyState,
                onOpenCompany, busyState, providerLoadingState, providerErrorState,
                { checkSenderOutcome(it) }, api, onSessionExpired, providersState, pendingJsonState,
                inboundLoadingState, inboundErrorState, inboundState, enabled, confirmationState, { executeCommand(it) },
            )(this)
        }
        // The provider action area gets the holders of the shared list, held command, messages and
        // confirmed ids, so changes it makes reach the same state as executeCommand.
        item { ProviderSuggestionsItem(providerLoadingState, providerErrorState, ::loadProviders, api, onSessionExpired, providersState, pendingJsonState, errorState, noticeState, confirmedContactState, confirmedCompanyState, busyState)(this) }
        // Keys are prefixed by list kind so a provider id and a sender id with the same value
        // cannot clash in the one LazyColumn.
        val providerRows = providers.orEmpty()
        items(providerRows.size, key = { "provider:${providerRows[it].id}" }) { index ->
            ProviderItemContent(providerRows, enabled, onOpenContact, busyState, pendingJsonState, providerLoadingState, providerErrorState, providersState, confirmationState)(this, index)
        }
        item { UnmatchedSendersItem(inboundLoadingState, inboundErrorState, ::loadInbound, api, onSessionExpired, inboundState, busyState)(this) }
        val senderRows = inbound.orEmpty()
        items(senderRows.size, key = { "inbound:${senderRows[it].id}" }) { index ->
            SenderItemContent(
                senderRows, enabled, busyState, pendingJsonState, inboundLoadingState, inboundErrorState, inboundState,
                confirmationState, createNameState, ignoreReasonState, selectedSenderState,
            )(this, index)
        }
    }

    // Picking a company sends nothing; it closes the picker and opens the confirmation dialog with
    // an attach command for that sender and company.
    selectedSender?.let { sender ->
        InboxLinkPicker(
            api = api,
            onSessionExpired = onSessionExpired,
            current = emptyList(),
            onDismiss = { selectedSender = null },
            onSelect = { company ->
                selectedSender = null
                confirmation = InboxPotentialCommand(
                    id = sender.id,
                    action = "attach",
                    companyId = company.id,
                )
            },
            enabled = enabled && !busy && pendingJson == null &&
                !inboundLoading && inboundError == null && inbound != null,
            types = listOf("company"),
        )
    }

    // The confirm button gets the full screen state and the typed name and reason, so it runs the
    // command with what is current when it is pressed.
    confirmation?.let { command ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = {
                ExecuteButton(
                    pendingJsonState, enabled, busyState, providersState, inboundState, providerLoadingState,
                    inboundLoadingState, providerErrorState, inboundErrorState, errorState, noticeState,
                    { executeCommand(it) }, api, onSessionExpired,
                    confirmedContactState, confirmedCompanyState,
                    command, createNameState, ignoreReasonState, confirmationState,
                )()
            },
            dismissButton = { TextButton({ confirmation = null }) { CancelLabel() } },
            title = { Text(when (command.action) { "accept" -> "Add person for review?"; "attach" -> "Attach sender to company?"; "create_company" -> "Create company and person?"; else -> "Ignore sender?" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Body text depends on the action, and any action other than the three named
                    // ones is shown as an ignore.
                    Text(when (command.action) {
                        "accept" -> "Add this provider suggestion to Contacts, or return its existing match. This does not grant communication consent or send a message."
                        "attach" -> "Create a contact under company ${command.companyId} from this sender. Review existing people first to avoid duplicates."
                        "create_company" -> "Create a new company and a contact from this sender. Review existing records first to avoid duplicates."
                        else -> "Persist this sender in the email ignore list and/or phone do-not-call list. Future mail/SMS processing will be blocked."
                    })
                    // Input is capped at 300 characters for the company name and 500 for the
                    // ignore reason.
                    if (command.action == "create_company") OutlinedTextField(createName, { createName = it.take(300) }, label = { CompanyNameLabel() })
                    if (command.action == "ignore") OutlinedTextField(ignoreReason, { ignoreReason = it.take(500) }, label = { IgnoreReasonLabel() })
                }
            },
        )
    }
}

@Composable
private fun CancelLabel() {
    Text("Cancel")
}

@Composable
private fun CompanyNameLabel() {
    Text("Company name")
}

@Composable
private fun IgnoreReasonLabel() {
    Text("Reason (optional)")
}
