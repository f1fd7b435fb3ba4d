/*
 * Immutable team settings command value; the member and invitation fields default to null when
 * they are not given.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class TeamSettingsCommand(
    val kind: String,
    val id: String?,
    val label: String,
    val payload: JSONObject?,
    val idempotencyKey: String,
    val memberUserId: String? = null,
    val invitationEmail: String? = null,
)
