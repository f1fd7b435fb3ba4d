/*
 * Shows a dialog that loads a CRM form definition, lets the user edit its page text, up to 20
 * questions and submission settings, and saves it through ForwardslashApi. FormEditorDialog holds
 * the whole draft as one immutable CrmFormDefinition in Compose state and replaces it with copy()
 * on every edit. FormFieldEditor edits one CrmFormField and reports each change upward through
 * onChange, so the parent owns the question list. Loading runs once per formId in a
 * LaunchedEffect, and saving runs in the composition's coroutine scope; both do network work on
 * Dispatchers.IO and write results back to state. Notification recipients are kept as raw text and
 * put into the form, one address per line, when it is saved.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmFormDefinition
import ch.forwardslash.android.data.CrmFormField
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseFormDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Reports back through three callbacks: onSaved after the server accepts a save, onSessionExpired
 * whenever a load or save answers with status 401, and onDismiss from Cancel, Close or an outside
 * tap while no save is in flight.
 */
@Composable
fun FormEditorDialog(
    api: ForwardslashApi,
    formId: String?,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // With a null formId nothing can be loaded, so a dialog with only a Close button is shown and
    // the function returns; from here on formId is non-null.
    formId ?: return AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text("Forms") },
        text = { Text("This form could not be opened.") },
    )

    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on formId, so opening a different form discards the draft,
    // recipients, flags and error. Until loading finishes, the draft is a placeholder with one
    // required email question mapped to contact.email, and the loaded definition replaces it
    // wholesale.
    var form by remember(formId) {
        mutableStateOf(
            CrmFormDefinition(
                id = formId,
                title = "",
                heading = "",
                body = "",
                fields = listOf(
                    CrmFormField(
                        key = "email",
                        label = "Email",
                        type = "email",
                        required = true,
                        options = emptyList(),
                        mapsTo = "contact.email",
                    ),
                ),
                submitLabel = "Submit",
                successMessage = "Thank you.",
                createContact = false,
                notificationEnabled = false,
                notificationRecipients = emptyList(),
                redirectUrl = "",
            ),
        )
    }
    // Recipients are edited as free text, one address per line, separately from
    // form.notificationRecipients, and put into the saved form one address per line.
    var recipientText by remember(formId) { mutableStateOf("") }
    // loading starts true, so the spinner shows and the confirm button stays disabled until the
    // effect below finishes, whether or not it succeeded.
    var loading by remember(formId) { mutableStateOf(true) }
    var saving by remember(formId) { mutableStateOf(false) }
    var error by remember(formId) { mutableStateOf<String?>(null) }

    LaunchedEffect(formId) {
        formId ?: return@LaunchedEffect
        // The request runs off the main thread; the state writes that follow happen back in the
        // effect's coroutine.
        val response = withContext(Dispatchers.IO) { api.getFormDefinition(formId) }
        // A 401 calls onSessionExpired but does not stop the effect: the response still goes
        // through the success check below, and loading is cleared either way.
        if (response.status == 401) onSessionExpired()
        // The body is parsed only for a successful response. A failed status, a null body or a
        // parse that yields null all end in the error branch, where the server's message takes
        // precedence over the fixed text.
        val detail = response.takeIf { it.isSuccess }?.body?.let(::parseFormDefinition)
        if (detail != null) {
            form = detail
            // Recipients are flattened to one address per line, the same format the recipients
            // field edits and save() sends.
            recipientText = detail.notificationRecipients.joinToString("\n")
        } else {
            error = response.message ?: "The form details could not be read."
        }
        loading = false
    }

    // The saving flag makes repeated taps start only one request. Each call creates a fresh random
    // UUID key and sends it to updateForm with the current draft and the recipient lines, so a
    // retry after a failure carries a new key.
    fun save() {
        if (saving) return
        error = null
        saving = true
        val key = UUID.randomUUID().toString()
        scope.launch {
            val response = withContext(Dispatchers.IO) {
                api.updateForm(form.copy(notificationRecipients = recipientText.lines()), key)
            }
            // As on load, a 401 calls onSessionExpired and then still falls through to the success
            // check.
            if (response.status == 401) onSessionExpired()
            if (response.isSuccess) {
                // On success saving stays true, so the buttons remain disabled and outside taps
                // are ignored until the caller removes the dialog.
                onSaved()
            } else {
                error = response.message ?: "The form could not be saved."
                // Only a failure re-enables saving; the draft is kept, so the user can edit it and
                // press Save again.
                saving = false
            }
        }
    }

    // Outside taps and back presses do nothing while saving is true, and Cancel is disabled too,
    // so a running save cannot be abandoned from inside the dialog.
    AlertDialog(
        onDismissRequest = {
            if (!saving) onDismiss()
        },
        title = { Text(if (formId == null) "Create form" else "Edit form") },
        text = {
            if (loading) {
                CircularProgressIndicator()
            } else if (formId == null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Create a draft form, then edit its questions and submission behavior.")
                    // Input longer than 300 characters is rejected by leaving state unchanged, so
                    // the field keeps its previous value.
                    OutlinedTextField(
                        value = form.title,
                        onValueChange = { if (it.length <= 300) form = form.copy(title = it) },
                        label = { FsFieldLabel("Form name") },
                        singleLine = true,
                    )
                    error?.let { FsBanner(it, isError = true) }
                }
            } else {
                // Height is capped at 560 dp with vertical scrolling, so up to 20 question editors
                // plus the settings scroll inside the dialog instead of growing it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text("Page content", style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = form.title,
                        onValueChange = { form = form.copy(title = it) },
                        label = { FsFieldLabel("Form name") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = form.heading,
                        onValueChange = { form = form.copy(heading = it) },
                        label = { FsFieldLabel("Public heading") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = form.body,
                        onValueChange = { form = form.copy(body = it) },
                        label = { FsFieldLabel("Introduction") },
                        minLines = 2,
                    )
                    OutlinedTextField(
                        value = form.submitLabel,
                        onValueChange = { form = form.copy(submitLabel = it) },
                        label = { FsFieldLabel("Button text") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = form.successMessage,
                        onValueChange = { form = form.copy(successMessage = it) },
                        label = { FsFieldLabel("Thank-you text") },
                        minLines = 2,
                    )
                    OutlinedTextField(
                        value = form.redirectUrl,
                        onValueChange = { form = form.copy(redirectUrl = it) },
                        label = { FsFieldLabel("Custom HTTPS return address (optional)") },
                        singleLine = true,
                    )
                    Text("Questions (${form.fields.size}/20)", style = MaterialTheme.typography.titleSmall)
                    // Each editor is bound to its index. An edit replaces that slot in a copied
                    // list and a removal filters it out, so the draft is always replaced as a
                    // whole rather than mutated in place.
                    form.fields.forEachIndexed { index, field ->
                        FormFieldEditor(
                            field = field,
                            onChange = { updated ->
                                form = form.copy(fields = form.fields.toMutableList().also { it[index] = updated })
                            },
                            onRemove = {
                                form = form.copy(fields = form.fields.filterIndexed { i, _ -> i != index })
                            },
                        )
                    }
                    // At 20 questions the add button disappears, matching the count in the header.
                    // New keys start at size + 1 and count up past any clash: with keys email and
                    // field_3, size 2 gives field_3, which is taken, so field_4 is used.
                    if (form.fields.size < 20) {
                        TextButton(
                            onClick = {
                                var number = form.fields.size + 1
                                while (form.fields.any { it.key == "field_$number" }) number += 1
                                form = form.copy(
                                    fields = form.fields + CrmFormField(
                                        key = "field_$number",
                                        label = "New question",
                                        type = "text",
                                        required = false,
                                        options = emptyList(),
                                        mapsTo = "",
                                    ),
                                )
                            },
                        ) { Text("Add question") }
                    }
                    Text("Submission behavior", style = MaterialTheme.typography.titleSmall)
                    // Both switches change only the draft; nothing reaches the server until
                    // save().
                    BooleanSetting("Create a CRM contact", form.createContact) {
                        form = form.copy(createContact = it)
                    }
                    BooleanSetting("Send submission notifications", form.notificationEnabled) {
                        form = form.copy(notificationEnabled = it)
                    }
                    // This text is split into form.notificationRecipients, one address per
                    // line, only when saving.
                    OutlinedTextField(
                        value = recipientText,
                        onValueChange = { recipientText = it },
                        label = { FsFieldLabel("Notification email addresses (one per line)") },
                        minLines = 2,
                    )
                    error?.let { FsBanner(it, isError = true) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { save() }, enabled = !saving && !loading) {
                Text(if (formId == null) "Create" else "Save changes")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") }
        },
    )
}

/**
 * Apart from its two menu flags, this holds no state: every edit builds a changed copy of field
 * and hands it to onChange, and it shows whatever field the caller passes back. keepBlanks
 * controls only how the choices text is parsed.
 */
@Composable
internal fun FormFieldEditor(
    field: CrmFormField,
    onChange: (CrmFormField) -> Unit,
    onRemove: () -> Unit,
    keepBlanks: Boolean = false,
) {
    // The menu flags are keyed on field.key, so typing in the key field resets them. An editor
    // that receives a different question after a removal also starts with both menus closed.
    var typeExpanded by remember(field.key) { mutableStateOf(false) }
    var mappingExpanded by remember(field.key) { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
    ) {
        OutlinedTextField(
            value = field.key,
            onValueChange = { onChange(field.copy(key = it)) },
            label = { FsFieldLabel("Question key") },
            singleLine = true,
        )
        OutlinedTextField(
            value = field.label,
            onValueChange = { onChange(field.copy(label = it)) },
            label = { FsFieldLabel("Question text") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { typeExpanded = true }) { Text("Type: ${field.type}") }
            DropdownMenu(expanded = typeExpanded, onDismissRequest = { typeExpanded = false }) {
                // Picking a type replaces only type; options are kept when switching away from
                // select and reappear if select is chosen again.
                listOf("text", "email", "tel", "textarea", "select", "checkbox").forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            onChange(field.copy(type = option))
                            typeExpanded = false
                        },
                    )
                }
            }
            TextButton(onClick = onRemove) { Text("Remove") }
        }
        // Choices can be edited only for select questions.
        if (field.type == "select") {
            OutlinedTextField(
                value = field.options.joinToString("\n"),
                onValueChange = {
                    onChange(
                        field.copy(
                            options = if (keepBlanks) {
                                // With keepBlanks, lines are kept exactly as typed: the text Red,
                                // an empty line, then " Blue " gives three options, "Red", "" and
                                // " Blue ".
                                it.split('\n')
                            } else {
                                // By default lines are trimmed and empty ones dropped, so the same
                                // text gives "Red" and "Blue". Because the box is rebuilt from
                                // options on every change, an empty line typed at the end
                                // disappears at once.
                                it.lines().map(String::trim).filterNot(String::isEmpty)
                            },
                        ),
                    )
                },
                label = { FsFieldLabel("Choices (one per line)") },
                minLines = 2,
            )
        }
        TextButton(onClick = { mappingExpanded = true }) {
            // A blank or whitespace-only mapsTo is shown as No mapping.
            Text("Map answer to: ${field.mapsTo.ifBlank { "No mapping" }}")
        }
        DropdownMenu(
            expanded = mappingExpanded,
            onDismissRequest = { mappingExpanded = false },
        ) {
            // The empty string is the no-mapping choice and is stored as an empty mapsTo. "none"
            // is a separate value and is stored as written.
            listOf(
                "",
                "contact.name",
                "contact.email",
                "contact.phone",
                "company.name",
                "consent",
                "none",
            ).forEach { value ->
                DropdownMenuItem(
                    text = { Text(value.ifBlank { "No mapping" }) },
                    onClick = {
                        onChange(field.copy(mapsTo = value))
                        mappingExpanded = false
                    },
                )
            }
        }
        // Required is toggled through the same onChange path as every other edit.
        BooleanSetting("Required", field.required) { onChange(field.copy(required = it)) }
    }
}

/**
 * Forwards straight to FsCheckbox, so the dialog and the question editor use the same switch row.
 */
@Composable
private fun BooleanSetting(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    FsCheckbox(label = label, checked = checked, onCheckedChange = onChecked)
}
