/*
 * Renders a scrollable editor for a native form's settings: text settings, up to twenty questions,
 * contact and notification toggles, and a recipient list. Every shown value is read through
 * nativeFormEditDialogValue from patch, source and config. Every edit goes through
 * nativeFormEditDialogChange with the same current, onChange, draft, source and patch. The dialog
 * therefore keeps no state of its own and redraws from whatever the caller passes back. Question
 * edits build a whole replacement array instead of changing the one on screen.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CrmFormField
import ch.forwardslash.android.data.NativeFormDraft
import ch.forwardslash.android.data.NativeFormSource
import ch.forwardslash.android.data.nativeFormPlainIntroduction

import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun NativeFormEditDialogContent(
    draft: NativeFormDraft,
    source: NativeFormSource,
    patch: JSONObject,
    config: JSONObject,
    current: () -> Boolean,
    onChange: (NativeFormDraft, JSONObject) -> Unit,
) {
    // The 560 dp height cap plus vertical scrolling keeps the long list of controls inside a
    // dialog.
    Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            "title" to "Form title",
            "heading" to "Heading",
            "body" to "Introduction",
            "submit_label" to "Submit label",
            "success_message" to "Success message",
            "redirect_url" to "Redirect URL (HTTPS or relative path)",
        ).forEach { (key, label) ->
            // A formatted introduction cannot be edited as plain text, so it is shown read-only
            val preserved = key == "body" && !nativeFormPlainIntroduction(config.getString("body"))
                val raw: Any? = nativeFormEditDialogValue(patch, source, config, key)
                // A resolved value that is not a String shows as an empty field, because the safe
                // cast yields null.
                val loadedText = raw as? String
                OutlinedTextField(
                    value = loadedText ?: "",
                    onValueChange = { nativeFormEditDialogChange(current, onChange, draft, source, patch, key, it) },
                    label = { Text(label) },
                    readOnly = preserved,
                    minLines = if (key == "body") 2 else 1,
                )
                // Only the introduction gets helper text, and its wording depends on whether the
                // field is read-only.
                if (key == "body") Text(
                    if (preserved) "Formatted Introduction is read-only here and is preserved when other controls change." else "Introduction edits use plain text without <, > or &.",
                )
        }
        // The length of the resolved questions array drives both the counter and the
        // twenty-question limit below.
        val fields = nativeFormEditDialogValue(patch, source, config, "fields") as JSONArray
        Text("Questions (${fields.length()}/20)")
        for (index in 0 until fields.length()) {
            val entry = fields.getJSONObject(index)
            // A missing options array becomes an empty list, and a missing mapsTo becomes an empty
            // string through optString.
            val field = CrmFormField(
                key = entry.getString("key"),
                label = entry.getString("label"),
                type = entry.getString("type"),
                required = entry.getBoolean("required"),
                options = entry.optJSONArray("options")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty(),
                mapsTo = entry.optString("mapsTo")
            )
            FormFieldEditor(
                field,
                { updated ->
                    val replacement = JSONArray(fields.toString())
                    // Copying through toString leaves the displayed array and entry untouched.
                    // Properties of the entry that are not overwritten here carry over unchanged.
                    val updatedEntry = JSONObject(entry.toString())
                        .put("key", updated.key)
                        .put("label", updated.label)
                        .put("type", updated.type)
                        .put("required", updated.required)
                        .also { o -> if (updated.mapsTo.isEmpty()) o.remove("mapsTo") else o.put("mapsTo", updated.mapsTo) }
                    // Options are written only when they changed or the type is select. For
                    // example, an untouched text question gains no options key, but a select
                    // question always stores its list.
                    if (updated.options != field.options || updated.type == "select") updatedEntry.put("options", JSONArray(updated.options))
                    replacement.put(index, updatedEntry)
                    nativeFormEditDialogChange(current, onChange, draft, source, patch, "fields", replacement)
                },
                {
                    // Removal rebuilds the array from the other entries in their original order,
                    // so removing index 1 of three keeps indices 0 and 2.
                    val replacement = JSONArray((0 until fields.length()).filter { it != index }.map(fields::getJSONObject))
                    nativeFormEditDialogChange(current, onChange, draft, source, patch, "fields", replacement)
                },
                true
            )
        }
        // Once twenty questions exist, the button is not shown at all. For keys field_1, field_4
        // and field_5, the search starts at 4, skips 4 and 5, and adds field_6.
        if (fields.length() < 20) TextButton(onClick = {
            // First free "field_N" key, counting up from one past the current number of questions
            val number = generateSequence(fields.length() + 1) { it + 1 }.first { number -> (0 until fields.length()).none { fields.getJSONObject(it).getString("key") == "field_$number" } }
            val replacement = JSONArray(fields.toString()).put(JSONObject().put("key", "field_$number").put("label", "New question").put("type", "text").put("required", false))
            nativeFormEditDialogChange(current, onChange, draft, source, patch, "fields", replacement)
        }) { Text("Add question") }

        // Each checkbox is ticked only when the resolved value is Boolean true; any other value
        // shows it unticked.
        FsCheckbox("Create a CRM contact", nativeFormEditDialogValue(patch, source, config, "create_contact") == true, { nativeFormEditDialogChange(current, onChange, draft, source, patch, "create_contact", it) })
        FsCheckbox("Send submission notifications", nativeFormEditDialogValue(patch, source, config, "notification_enabled") == true, { nativeFormEditDialogChange(current, onChange, draft, source, patch, "notification_enabled", it) })
        val recipientsArray = nativeFormEditDialogValue(patch, source, config, "notification_recipients") as JSONArray
        val recipientText = (0 until recipientsArray.length()).joinToString("\n") { recipientsArray.getString(it) }
        // Empty text stores an empty array; otherwise each line becomes one entry, so "a\n\nb"
        // stores "a", "" and "b".
        OutlinedTextField(recipientText, { nativeFormEditDialogChange(current, onChange, draft, source, patch, "notification_recipients", if (it.isEmpty()) JSONArray() else JSONArray(it.split('\n'))) }, label = { Text("Notification recipients (one per line)") }, minLines = 2)
        Text("When notifications are off, returned recipients are an effective empty list; hidden stored addresses are not verified. Untouched settings are preserved.")
    }
}
