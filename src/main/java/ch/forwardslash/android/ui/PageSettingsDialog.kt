/*
 * Shows a scrollable Compose dialog for editing a page's settings, which are held as a JSON draft
 * string and grouped into sections. Each edit builds a new draft with pageSettingsSet and passes
 * it to onChange, so the caller owns the draft and must pass the updated string back in before the
 * dialog shows the edit. On every recomposition the dialog rebuilds a patch from baseline, draft
 * and role, and Save hands that patch to onSave. The fields shown come from PAGE_SETTING_FIELDS,
 * filtered by the selected section.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.PAGE_SETTING_FIELDS
import ch.forwardslash.android.data.pageSettingValue
import ch.forwardslash.android.data.pageSettingsPatch
import ch.forwardslash.android.data.pageSettingsRawValue
import ch.forwardslash.android.data.pageSettingsSet
import org.json.JSONObject

@Composable
fun PageSettingsDialog(
    baseline: String,
    draft: String,
    role: String,
    enabled: Boolean,
    stale: Boolean,
    onChange: (String) -> Unit,
    onSave: (JSONObject) -> Unit,
    onClose: () -> Unit,
) {
    // The selected section lives only in this composition, so it resets to General each time the
    // dialog is shown again.
    var section by remember { mutableStateOf("General") }
    // runCatching turns any exception from pageSettingsPatch into a failed Result. Its message is
    // shown as a banner and valid becomes null, which disables Save.
    val patch = runCatching { pageSettingsPatch(baseline, draft, role) }
    // Save also needs at least one key in the patch, so a draft with no changes from baseline
    // cannot be saved.
    val valid = patch.getOrNull()
    // The filter below also checks the role, so a non-owner never sees owner-only fields, even if
    // section somehow holds "Trusted code".
    val groups = listOf("General", "Theme", "Chrome", "Deck background") +
        if (role == "owner") listOf("Trusted code") else emptyList()
    // The raw value must be a JSON object. Otherwise the Deck background section shows the add
    // button instead of its fields.
    val hasDeckBackground = pageSettingsRawValue(draft, "theme.deckBackground") is JSONObject
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { valid?.let(onSave) },
                enabled = enabled && valid != null && valid.length() > 0,
            ) { Text("Save settings") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Keep editing") } },
        title = { Text("Settings") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 540.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Only changed fields are sent. Other stored settings and inherited defaults are preserved.")
                // stale only adds this banner. Save is still governed by enabled and by the patch
                // alone.
                if (stale) {
                    FsBanner("This page changed since this draft opened. Close and reopen the current settings before saving. Your draft remains here.", true)
                }
                patch.exceptionOrNull()?.message?.let { FsBanner(it, true) }
                PageChoice("Settings area", section, groups, true) { section = it }
                if (section == "Deck background" && !hasDeckBackground) {
                    Text("No page-level deck background override is stored.")
                    // Writes a starting gradient object into the draft. Once the caller passes the
                    // new draft back, hasDeckBackground is true and the deck background fields
                    // replace this button.
                    TextButton(
                        onClick = {
                            onChange(
                                pageSettingsSet(
                                    draft,
                                    "theme.deckBackground",
                                    JSONObject()
                                        .put("kind", "gradient")
                                        .put("preset", "ink")
                                        .put("overlay", 0.30)
                                        .put("motion", "none"),
                                ),
                            )
                        },
                        enabled = enabled,
                    ) { Text("Add page override") }
                }
                if (section == "Trusted code") {
                    Text("Owner-only code can execute on the published page. Review external scripts and their access before saving. This editor stores code without executing it.")
                }
                // Sections are picked by key prefix. For example, "theme.chrome.x" goes to Chrome
                // and not to Theme, and a key that matches no rule shows in no section.
                PAGE_SETTING_FIELDS.filter { field ->
                    when (section) {
                        "Trusted code" -> role == "owner" && field.ownerOnly
                        "Deck background" -> hasDeckBackground && field.key.startsWith("theme.deckBackground.")
                        "Theme" -> field.key.startsWith("theme.") &&
                            !field.key.startsWith("theme.chrome.") &&
                            !field.key.startsWith("theme.deckBackground.")
                        "General" -> field.key == "formEmail" || field.key.startsWith("seo.")
                        "Chrome" -> field.key.startsWith("theme.chrome.")
                        else -> false
                    }
                }.forEach { field ->
                    val value = pageSettingValue(draft, field)
                    // The widget depends on the field: a Boolean fallback gives a checkbox, a
                    // non-empty choices list gives a picker, and anything else gives a text field.
                    if (field.fallback is Boolean) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A stored value that is not a Boolean is shown as the fallback.
                            Checkbox(
                                checked = value as? Boolean ?: field.fallback,
                                onCheckedChange = { onChange(pageSettingsSet(draft, field.key, it)) },
                                enabled = enabled,
                            )
                            Text(field.label)
                        }
                    } else if (field.choices.isNotEmpty()) {
                        PageChoice(field.label, value.toString(), field.choices, enabled) { next ->
                            onChange(pageSettingsSet(draft, field.key, next))
                        }
                    } else {
                        // An edit longer than field.max is dropped as a whole, so the text field
                        // keeps its previous value.
                        OutlinedTextField(
                            value = value.toString(),
                            onValueChange = { next ->
                                if (next.length <= field.max) {
                                    // For numeric fields, input is stored as a Double only when it
                                    // parses to a finite number. Otherwise the raw text is kept:
                                    // "-" and "NaN" are both stored as strings, while "12" is
                                    // stored as 12.0.
                                    onChange(
                                        pageSettingsSet(
                                            draft,
                                            field.key,
                                            when (field.fallback) {
                                                is Number -> next.toDoubleOrNull()?.takeIf { it.isFinite() } ?: next
                                                else -> next
                                            },
                                        ),
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            label = { Text(field.label) },
                            minLines = if (field.ownerOnly) 5 else if (field.key == "seo.description") 3 else 1,
                        )
                    }
                }
                // This notice always appears last in the scrolling column, whatever section is
                // selected.
                Text("Saved changes can affect a published page. Settings have no server revision precondition; a concurrent administrator can still change them after this review.")
            }
        },
    )
}
