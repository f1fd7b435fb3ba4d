/*
 * Builds the body of a guest dialer confirmation prompt. It shows a warning sentence chosen by the
 * command's action. For create commands it also adds a summary of the list, optional campaign and
 * expiry, read from the JSON payload, with names looked up in the loaded access data.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerCommand
import ch.forwardslash.android.data.formatTaskDueAt

import org.json.JSONObject

@Composable
internal fun GuestDialerConfirmationText(
    command: GuestDialerCommand,
    access: MutableState<GuestDialerAccess?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any action other than the five named strings, including an empty one, falls through to
        // the permanent-revoke wording.
        Text(
            when (command.action) {
                "create" ->
                    "Create this reusable guest link for the selected list and expiry? " +
                        "Anyone holding it can access the checked guest dialer without workspace membership. " +
                        "No call is placed now."
                "disable" ->
                    "Disable this guest link and revoke its active sessions? " +
                        "Access can be enabled again before expiry."
                "enable" -> "Enable this guest link until its existing expiry?"
                "rotate" ->
                    "Replace this guest link and revoke active guest sessions? " +
                        "The previous link stops working."
                "expire" ->
                    "Expire this guest link immediately and revoke active sessions? " +
                        "Create new access to extend it."
                else ->
                    "Permanently revoke this guest access and its active sessions? " +
                        "A revoked grant cannot be enabled again."
            },
        )
        if (command.action == "create") {
            // A create command with a null payload shows only the warning sentence.
            command.payload?.let {
                // The payload must be valid JSON, since the JSONObject constructor throws
                // otherwise.
                val json = JSONObject(it)
                val currentAccess = access.value
                // If access has not loaded or no list id matches, the raw listId is printed
                // instead of a name.
                val list = currentAccess?.lists?.firstOrNull { option ->
                    option.id == json.optString("listId")
                }
                Text("List: ${list?.name ?: json.optString("listId")}")
                // isNull is true both for a missing key and for JSON null, so the campaign line
                // appears only when campaignId holds a value.
                if (!json.isNull("campaignId")) {
                    val campaign = currentAccess?.campaigns?.firstOrNull { option ->
                        option.id == json.optString("campaignId")
                    }
                    Text("Campaign: ${campaign?.name ?: json.optString("campaignId")}")
                }
                // expiresAt must be present because getString throws when it is absent. When
                // formatTaskDueAt returns null, the raw string is shown.
                Text("Expires: ${formatTaskDueAt(json.getString("expiresAt")) ?: json.getString("expiresAt")}")
            }
        }
    }
}
