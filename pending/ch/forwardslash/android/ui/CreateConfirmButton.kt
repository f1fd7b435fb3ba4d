/*
 * Serves as the dialog's confirm button, and one click handler has two roles. While no receipt
 * exists, it copies the form fields and starts contactCreationTask in the given scope. Once a
 * receipt exists, it clears the form and closes the dialog. All MutableState holders belong to the
 * caller and are shared with the rest of the screen. Here they are only read and assigned. The
 * creating flag blocks a second submit.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ContactCreateReceipt
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the create-contact dialog. Starts saving the new contact;
 * once a receipt is shown it closes the dialog and resets its fields.
 */
internal class CreateConfirmButton(
    private val receipt: ContactCreateReceipt?,
    private val createDialog: MutableState<Boolean>,
    private val createName: MutableState<String>,
    private val createJobTitle: MutableState<String>,
    private val createEmail: MutableState<String>,
    private val createPhone: MutableState<String>,
    private val createCompanyId: MutableState<String>,
    private val createStatus: MutableState<String>,
    private val createAttempted: MutableState<Boolean>,
    private val createKey: MutableState<String>,
    private val createReceipt: MutableState<ContactCreateReceipt?>,
    private val createError: MutableState<String?>,
    private val creating: MutableState<Boolean>,
    private val leadsOnly: Boolean,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val requestGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val activeSearch: MutableState<String>,
    private val statusFilter: MutableState<String>,
    private val contacts: MutableState<List<CrmContact>>,
    private val nextCursor: MutableState<String?>,
    private val currentCursor: MutableState<String?>,
    private val cursorHistory: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke() {
        // The button is disabled while saving. Without a receipt, a blank name also disables it,
        // so a name of "  " cannot be submitted. The click lambda below is remembered against the
        // receipt and every holder. It reads .value only when clicked, so it always sees the
        // current field contents.
        TextButton(
            enabled = !creating.value && (receipt != null || !createName.value.isBlank()),
            onClick = remember(
                (receipt),
                createDialog, createName, createJobTitle, createEmail, createPhone, createCompanyId, createStatus,
                createAttempted, createKey, createReceipt, createError,
                creating, leadsOnly, scope, api, onSessionExpired,
                requestGeneration, loading, error, activeSearch, statusFilter, contacts, nextCursor, currentCursor,
                cursorHistory,
            ) { {
                // A receipt means the save has finished, so the form is reset for the next
                // contact.
                if (receipt != null) {
                    createDialog.value = false
                    createName.value = ""
                    createJobTitle.value = ""
                    createEmail.value = ""
                    createPhone.value = ""
                    createCompanyId.value = ""
                    // "Potential" is the default status, and it is also the value forced in
                    // leads-only mode.
                    createStatus.value = "Potential"
                    createAttempted.value = false
                    // A new key is created here, so the next contact is never sent with the key of
                    // the one already saved.
                    createKey.value = UUID.randomUUID().toString()
                    createReceipt.value = null
                    createError.value = null
                } else if (!creating.value && createName.value.isNotBlank()) {
                    // If the save ends without a receipt and creating is cleared, this flag turns
                    // the label into "Retry save".
                    createAttempted.value = true
                    // creating is set before the coroutine launches, so a quick second tap fails
                    // the guard above and finds the button disabled.
                    creating.value = true; createError.value = null
                    // The values are copied now, so edits typed while saving do not change this
                    // request.
                    val name = createName.value
                    val jobTitle = createJobTitle.value
                    val email = createEmail.value
                    val phone = createPhone.value
                    val companyId = createCompanyId.value
                    // In leads-only mode the status is always "Potential", whatever the status
                    // field holds.
                    val status = if (leadsOnly) "Potential" else createStatus.value
                    // Until a receipt arrives, a retry reuses this same key.
                    val idempotencyKey = createKey.value
                    scope.launch {
                        // The form values go to the task together with the list's search, filter,
                        // cursor and contact states.
                        onSessionExpired.contactCreationTask(
                            creating, api, createReceipt, scope, name, jobTitle,
                            status, idempotencyKey, email, phone, companyId, leadsOnly, loading,
                            requestGeneration, error, activeSearch, statusFilter, contacts,
                            nextCursor, currentCursor, cursorHistory, createError)
                    }
                }
            } },
        ) { Text(if (receipt != null) "Done" else if (creating.value) "Saving…" else if (createAttempted.value) "Retry save" else "Create") }
    }
}
