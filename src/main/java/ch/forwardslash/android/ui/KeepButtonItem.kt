/*
 * Shows a text button in a lazy list item. Tapping it writes the candidate's contact_id to the
 * winner state and this contact's id to the loser state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmContact
import org.json.JSONObject

// Button that keeps the candidate as the merge winner and marks the current contact as the loser.
class KeepButtonItem(
    private val winnerId: MutableState<String>,
    private val candidate: MutableState<JSONObject?>,
    private val loserId: MutableState<String>,
    private val contact: CrmContact,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With no candidate, a tap still sets the loser but leaves the winner as an empty string.
        TextButton(
            onClick = {
                winnerId.value = candidate.value?.optString("contact_id") ?: ""
                loserId.value = contact.id
            }
        ) {
            // A blank candidate name is shown as the placeholder text.
            Text("Keep ${candidate.value?.optString("name")?.ifBlank { "Unnamed contact" } ?: "Unnamed contact"}")
        }
    }
}
