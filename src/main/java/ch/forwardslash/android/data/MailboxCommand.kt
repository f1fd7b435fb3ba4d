/*
 * Immutable command value holding an action, target id, key and an optional JSON payload.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class MailboxCommand(val action: String, val id: String, val payload: JSONObject?, val key: String)
