/*
 * Runs a contact CSV import as one dialog whose `stage` string moves through file, mapping,
 * preview, confirm and result, with history as a side branch reached from the file stage. Picking
 * a file reads it on the IO dispatcher through `readCsv`, then asks the CRM to inspect it and
 * fills `mapping` with suggested fields. Every import request goes through `send`, which resends
 * the filename and the whole CSV text with an idempotency key and records session expiry,
 * conflicts and errors in shared state. `review` asks for an analysis that yields a preview and
 * `runId`, and `commit` runs that analysis. `fieldLabel` turns a field value into its display
 * label.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID

// Largest CSV file accepted for import.
private const val MAX_CONTACT_IMPORT_BYTES = 5 * 1024 * 1024

/**
 * Hosts all import state in remembered Compose state, so it survives recomposition but is lost
 * when the dialog leaves the composition.
 */
@Composable
fun ContactImportDialog(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onImported: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds one of "file", "mapping", "preview", "confirm", "result" or "history"; any other value
    // gets the file-stage title and button label.
    var stage by remember { mutableStateOf("file") }
    var filename by remember { mutableStateOf("") }
    var csv by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var analysis by remember { mutableStateOf<JSONObject?>(null) }
    var inspection by remember { mutableStateOf<JSONObject?>(null) }
    var runId by remember { mutableStateOf("") }
    var duplicatePolicy by remember { mutableStateOf("skip") }
    var loading by remember { mutableStateOf(false) }
    // Every `send` overwrites this flag, so it is true only when the latest import request got a
    // 409.
    var stalePreview by remember { mutableStateOf(false) }
    // Idempotency keys for each import request; replaced whenever the request changes.
    var inspectKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Unlike `inspectKey`, this key and `runKey` are also replaced when a column mapping or the
    // duplicate policy changes.
    var analyzeKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var runKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var outcome by remember { mutableStateOf<JSONObject?>(null) }
    var history by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Names the header whose dropdown is open; comparing it to each header keeps at most one menu
    // open.
    var openMapping by remember { mutableStateOf<String?>(null) }
    // Maps each CSV header to a field value; a blank value means the column is ignored and is left
    // out of the analysis request.
    val mapping = remember { mutableStateMapOf<String, String>() }
    // Builds a payload holding mode, source, filename and the full CSV, so every step sends the
    // file again. It returns the response's data object, or null after storing an error message.
    suspend fun send(mode: String, body: JSONObject = JSONObject(), idempotencyKey: String): JSONObject? {
        val payload = JSONObject().put("mode", mode).put("source", "upload").put("filename", filename).put("csv", csv)
        // Body keys are copied after the base fields, so a body key with the same name replaces
        // the base value.
        body.keys().forEach { payload.put(it, body.get(it)) }
        val response = withContext(Dispatchers.IO) { api.contactImport(payload, idempotencyKey) }
        // Session expiry is reported, but the call still goes on to the status checks below, which
        // set an error and return null.
        if (response.status == 401) onSessionExpired()
        // A conflict means the reviewed preview is no longer current.
        stalePreview = response.status == 409
        if (!response.isSuccess) { error = response.message ?: "The CRM could not complete this import step."; return null }
        error = null
        // A success with no data object returns null while the error stays cleared.
        return response.body?.optJSONObject("data")
    }
    // The launcher passes null when the user backs out of the picker, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            loading = true; error = null
            try {
                val file = withContext(Dispatchers.IO) { context.readCsv(uri) }
                // The new file is stored before the blank check, so an empty file still replaces
                // the previous filename and text.
                filename = file.first; csv = file.second
                // A new file is a new import, so every request key is replaced.
                inspectKey = UUID.randomUUID().toString()
                analyzeKey = UUID.randomUUID().toString()
                runKey = UUID.randomUUID().toString()
                if (csv.isBlank()) throw IllegalArgumentException("The CSV file is empty.")
                val data = send("inspect", idempotencyKey = inspectKey) ?: return@launch
                inspection = data.optJSONObject("analysis")
                val headers = inspection?.optJSONArray("headers")
                val fields = inspection?.optJSONArray("fields")
                // Mapping needs both the header list and the field list, so a missing one is
                // reported as an error.
                if (headers == null || fields == null) throw IllegalStateException("The CRM returned an incomplete CSV inspection.")
                mapping.clear()
                val suggestions = inspection?.optJSONObject("mapping")
                repeat(headers.length()) { index ->
                    val header = headers.optString(index)
                    // `optString` turns a JSON null into the text "null", which is mapped to
                    // blank. With suggestions {"Email":"email"}, header "Email" maps to "email",
                    // and "Phone" has no key and maps to "". When there are no suggestions at all,
                    // every header maps to "".
                    mapping[header] = suggestions?.optString(header).takeUnless { it == "null" } ?: ""
                }
                // The stage changes only after `mapping` is filled, so the mapping screen never
                // shows stale headers from an earlier file.
                stage = "mapping"
            } catch (exception: Exception) { error = exception.message ?: "The CSV could not be inspected." } finally { loading = false }
        }
    }
    // Sends only the mapped columns plus the duplicate policy. While neither changes, pressing
    // Preview again reuses `analyzeKey`.
    fun review() {
        scope.launch {
            loading = true
            val selected = JSONObject()
            mapping.forEach { (header, field) -> if (field.isNotBlank()) selected.put(header, field) }
            val data = send("analyze", JSONObject().put("mapping", selected).put("duplicatePolicy", duplicatePolicy), analyzeKey)
            if (data != null) {
                analysis = data.optJSONObject("analysis")
                // A missing runId or a JSON null becomes blank, which blocks the move to preview.
                runId = data.optString("runId").takeUnless { it == "null" } ?: ""
                // Both a preview object and a runId are needed, because `commit` sends that runId.
                if (analysis?.optJSONObject("preview") != null && runId.isNotBlank()) stage = "preview"
                else error = "The CRM did not return a reviewable import preview."
            }
            // Reset after every outcome, since `send` returns null instead of throwing.
            loading = false
        }
    }
    // Calls the API directly rather than through `send`, so it sends no CSV or idempotency key and
    // leaves `stalePreview` unchanged.
    fun loadHistory() {
        scope.launch {
            loading = true; error = null
            val response = withContext(Dispatchers.IO) { api.contactImportHistory() }
            if (response.status == 401) onSessionExpired()
            val items = response.body?.optJSONObject("data")?.optJSONArray("items")
            if (response.isSuccess && items != null) {
                // Entries that are not JSON objects are dropped.
                history = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
                stage = "history"
            } else {
                error = response.message ?: "Import history could not be loaded."
            }
            loading = false
        }
    }
    // Runs the reviewed analysis by its runId with explicit confirmation, under `runKey`, so a
    // repeated press with unchanged input reuses the key.
    fun commit() {
        scope.launch {
            loading = true
            val data = send("run", JSONObject().put("runId", runId).put("confirmed", true), runKey)
            if (data != null) {
                outcome = data.optJSONObject("result")
                stage = "result"
                onImported()
            } else if (stalePreview) {
                analysis = null
                runId = ""
                analyzeKey = UUID.randomUUID().toString()
                runKey = UUID.randomUUID().toString()
                stage = "mapping"
                error = "The preview is out of date. Review the import again before confirming."
            }
            loading = false
        }
    }
    val title = when (stage) { "mapping" -> "Map CSV columns"; "preview" -> "Review import"; "confirm" -> "Confirm contact import"; "result" -> "Import results"; "history" -> "Import history"; else -> "Import contacts" }
    // Outside taps and back presses are ignored while a request is running.
    AlertDialog(onDismissRequest = { if (!loading) onDismiss() }, title = { Text(title) }, text = {
        LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("Import contact-bound records that include an email address. Project rows remain CSV-only.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Any error is shown above the stage content, whatever the stage.
            error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
            when (stage) {
                "file" -> item { Text(filename.ifBlank { "Choose a CSV file to import." }) }
                "mapping" -> {
                    item { Text("Confirm how each required contact detail appears in ${inspection?.optString("filename").orEmpty()}.", style = MaterialTheme.typography.titleSmall) }
                    val headers = inspection?.optJSONArray("headers") ?: JSONArray()
                    // Rows come from the inspection's header list, and each row's key is its
                    // header text.
                    items((0 until headers.length()).toList(), key = { it }) { headerIndex ->
                        val header = headers.optString(headerIndex)
                        val currentField = mapping[header].orEmpty()
                        // Changing a column's field makes the next analysis and run new requests.
                        Box(Modifier.fillMaxWidth()) {
                            // The card shows the header and the label of its mapped field, or
                            // "Ignore column" when the mapping is blank; tapping it opens this
                            // header's menu.
                            OutlinedCard(Modifier.fillMaxWidth().clickable { openMapping = header }) { Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(header, maxLines = 1) }; Spacer(Modifier.width(8.dp)); Text(currentField.takeIf { it.isNotBlank() }?.let { fieldLabel(inspection, it) } ?: "Ignore column", color = if (currentField.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary, textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(" ▾", color = MaterialTheme.colorScheme.onSurfaceVariant) } }
                            // Ignoring a column or choosing a field both replace the analysis and
                            // run keys. Field entries that are not objects are skipped, and a
                            // field with no label shows its value.
                            DropdownMenu(openMapping == header, { openMapping = null }) { DropdownMenuItem(text = { Text("Ignore column") }, onClick = { mapping[header] = ""; analyzeKey = UUID.randomUUID().toString(); runKey = UUID.randomUUID().toString(); openMapping = null }); val fields = inspection?.optJSONArray("fields") ?: JSONArray(); repeat(fields.length()) { fieldIndex -> val field = fields.optJSONObject(fieldIndex) ?: return@repeat; val value = field.optString("value"); val label = field.optString("label", value); DropdownMenuItem(text = { Text(label) }, onClick = { mapping[header] = value; analyzeKey = UUID.randomUUID().toString(); runKey = UUID.randomUUID().toString(); openMapping = null }) } }
                        }
                    }
                    // Tapping either the row or its radio button sets the policy and replaces the
                    // analysis and run keys, because the policy is part of the analysis request.
                    item { Text("If this import's email already exists", style = MaterialTheme.typography.titleSmall); Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { listOf("skip" to "Skip existing emails", "update" to "Overwrite existing fields").forEach { (value, label) -> Row(Modifier.height(48.dp).clickable { duplicatePolicy = value; analyzeKey = UUID.randomUUID().toString(); runKey = UUID.randomUUID().toString() }, verticalAlignment = Alignment.CenterVertically) { RadioButton(duplicatePolicy == value, onClick = { duplicatePolicy = value; analyzeKey = UUID.randomUUID().toString(); runKey = UUID.randomUUID().toString() }); Text(label, maxLines = 1) } } } }
                }
                "preview" -> { val preview = analysis?.optJSONObject("preview") ?: JSONObject(); item { Text("${preview.optInt("total")} valid contacts; ${preview.optInt("issues")} rows need review", style = MaterialTheme.typography.titleSmall); Text("Invalid rows are skipped. Duplicate files, client duplicates, and existing contacts are counted automatically.") }; val rows = preview.optJSONArray("rows") ?: JSONArray(); items((0 until rows.length()).toList().take(100).mapNotNull { rows.optJSONObject(it) }) { row -> Column(Modifier.fillMaxWidth()) { Text(listOf(row.optString("first_name"), row.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Contact without a name" }); Text(row.optString("email").ifBlank { "No email" }, color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
                "confirm" -> item { val preview = analysis?.optJSONObject("preview") ?: JSONObject(); Text("${preview.optInt("total")} contacts are ready to import.", style = MaterialTheme.typography.titleSmall) }
                "result" -> item { Text(outcome?.optString("message").takeUnless { it.isNullOrBlank() } ?: "Import finished.", style = MaterialTheme.typography.titleSmall); val result = outcome ?: JSONObject(); Text("${result.optInt("created")} created, ${result.optInt("updated")} updated, ${result.optInt("skipped")} skipped") }
                "history" -> {
                    // The empty message is shown only when the server returned a list with no
                    // entries.
                    if (history.isEmpty()) item { Text("No contact imports have been run yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    items(history, key = { it.optString("id") }) { item -> Column(Modifier.fillMaxWidth()) { Text(item.optString("date"), style = MaterialTheme.typography.labelLarge); Text(item.optString("operator"), color = MaterialTheme.colorScheme.onSurfaceVariant); Text(item.optString("file").ifBlank { "Imported file" }, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
                }
            }
            // Shown at the end of the list for every stage while `loading` is true.
            if (loading) item { Text("Working…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }, confirmButton = {
        TextButton(enabled = !loading, onClick = {
            when (stage) {
                "file" -> picker.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/csv"))
                "mapping" -> review()
                "preview" -> stage = "confirm"
                "confirm" -> commit()
                "result" -> onDismiss()
                "history" -> stage = if (analysis != null) "preview" else "file"
            }
        }) { Text(when (stage) { "mapping" -> "Preview"; "preview" -> "Continue"; "confirm" -> "Import contacts"; "result" -> "Done"; "history" -> "New import"; else -> "Choose file" }) }
    }, dismissButton = {
        Row {
            // History is offered only from the file stage.
            if (stage == "file") TextButton(enabled = !loading, onClick = { loadHistory() }) { Text("History") }
            // Back steps from confirm to preview and from preview to mapping; in every other stage
            // this button closes the dialog.
            TextButton(enabled = !loading, onClick = {
                if (stage == "confirm") stage = "preview" else if (stage == "preview") stage = "mapping" else onDismiss()
            }) { Text(if (stage == "confirm" || stage == "preview") "Back" else "Cancel") }
        }
    })
}

/**
 * Searches the inspection's fields in order for the first matching value. For value "email" and
 * fields [{"value":"email","label":"Email address"}] it returns "Email address"; with no match, no
 * fields or no label it returns the value itself.
 */
private fun fieldLabel(inspection: JSONObject?, value: String): String { val fields = inspection?.optJSONArray("fields") ?: return value; repeat(fields.length()) { index -> val field = fields.optJSONObject(index); if (field?.optString("value") == value) return field.optString("label", value) }; return value }

/**
 * Returns the display name paired with the file's text. The name comes from the provider's
 * display-name column, then the URI's last path segment, then "contacts.csv".
 */
private fun Context.readCsv(uri: Uri): Pair<String, String> {
    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "contacts.csv"
    // The extension check ignores case, so "Contacts.CSV" passes and "contacts.txt" is rejected
    // before any bytes are read.
    if (!name.lowercase(Locale.ROOT).endsWith(".csv")) throw IllegalArgumentException("Choose a .csv file to continue.")
    val stream = contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("The selected CSV file could not be opened.")
    // Stop reading as soon as the size limit is exceeded.
    val bytes = stream.use { input ->
        val output = ByteArrayOutputStream()
        // Reads in 8 KiB chunks so the size check runs before each chunk is kept.
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check comes before the write, so memory never holds more than the limit. A file
            // of exactly 5,242,880 bytes passes, and one more byte throws.
            if (output.size() + read > MAX_CONTACT_IMPORT_BYTES) throw IllegalArgumentException("Choose a CSV file no larger than 5 MB.")
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    // The bytes are decoded as UTF-8, and malformed sequences become replacement characters
    // instead of raising an error.
    return name to String(bytes, Charsets.UTF_8)
}
