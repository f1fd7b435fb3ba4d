/*
 * Shows two buttons that choose how duplicate emails are handled, "skip" or "update", and store
 * the choice in duplicatePolicy. Changing the choice also replaces analyzeKey and runKey with
 * fresh random UUIDs.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
internal fun LazyItemScope.DuplicatePolicyItem(
    duplicatePolicy: MutableState<String>,
    analyzeKey: MutableState<String>,
    runKey: MutableState<String>
) {
    Text("Duplicate email handling")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Clicking the option that is already selected changes nothing. Otherwise the policy and
        // both keys are rewritten, so analyzeKey and runKey always hold new values after a real
        // switch.
        TextButton(onClick = {
            if (duplicatePolicy.value != "skip") {
                duplicatePolicy.value = "skip"
                analyzeKey.value = UUID.randomUUID().toString()
                runKey.value = UUID.randomUUID().toString()
            }
        }) { SkipButtonLabel(duplicatePolicy) }
        // Same rule as the skip button, applied to "update".
        TextButton(onClick = {
            if (duplicatePolicy.value != "update") {
                duplicatePolicy.value = "update"
                analyzeKey.value = UUID.randomUUID().toString()
                runKey.value = UUID.randomUUID().toString()
            }
        }) { UpdateButtonLabel(duplicatePolicy) }
    }
}
