/*
 * Renders one safety cap's section of the settings screen. It shows the reported ceiling,
 * override, effective cap and current usage, then an input for a new override and a save button.
 * The override draft lives in the shared drafts map under this cap's key, so typed text survives
 * recomposition and is read back on save. Saving builds a SafetyCapChange from the draft and the
 * loaded settings. A successful build goes to onChange, and any failure's message to onError
 * instead.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import ch.forwardslash.android.data.SafetyCap
import ch.forwardslash.android.data.SafetyCapChange
import ch.forwardslash.android.data.SafetySettings
import ch.forwardslash.android.data.safetyCapChange

@Composable
internal fun ColumnScope.SafetyCapEditor(
    label: String,
    cap: SafetyCap,
    settings: SafetySettings,
    key: String,
    drafts: SnapshotStateMap<String, String>,
    enabled: Boolean,
    onError: (String?) -> Unit,
    onChange: (SafetyCapChange) -> Unit,
) {
    val data = settings
    Text(label, style = MaterialTheme.typography.titleMedium)
    Text("Reported platform ceiling: ${capLabel(cap.ceiling)}")
    // A null override is shown as Inherited rather than as a number.
    Text("Workspace override: ${cap.override?.let { capLabel(it) } ?: "Inherited"}")
    Text("Server-reported effective cap: ${capLabel(cap.effective)}")
    // getValue throws if usage has no entry for key, so the loaded settings must report
    // usage for every cap shown here.
    Text("Usage in current reporting window: ${data.usage.getValue(key)}")
    // The bar and the cap-reached notice appear only for a positive effective cap, which
    // also keeps the ratio below from dividing by zero.
    if (cap.effective > 0L) {
        // Progress is usage divided by the effective cap, clamped to 0..1. For example,
        // 150 used of a cap of 100 gives 1.5, which is drawn as a full bar.
        LinearProgressIndicator(
            progress = remember<() -> Float>(data, key, cap) { { (data.usage.getValue(key).toDouble() / cap.effective).coerceIn(0.0, 1.0).toFloat() } },
            modifier = Modifier.fillMaxWidth(),
        )
        if (data.usage.getValue(key) >= cap.effective) {
            Text("Reported cap reached.", color = MaterialTheme.colorScheme.error)
        }
    }
    // Input is cut to 16 characters before it is stored. The number keyboard type is only
    // a hint, so any text can still reach safetyCapChange.
    OutlinedTextField(
        value = drafts[key].orEmpty(),
        onValueChange = remember(drafts, key) { { value: String -> drafts[key] = value.take(16) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("New override") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    // The button stays disabled while the draft is missing or blank. runCatching turns any
    // exception from safetyCapChange into an error message instead of letting it
    // propagate.
    FsButton(
        "Save $label override",
        onClick = remember(drafts, key, data, onError, onChange) { { runCatching { safetyCapChange(key, drafts[key].orEmpty(), data) }.fold({ onChange(it) }, { onError(it.message) }) } },
        enabled = enabled && !drafts[key].isNullOrBlank(),
    )
    }
