/*
 * Pairs a settings action name with its JSON payload and an idempotency key.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class EmailSettingsCommand(val action: String, val payload: JSONObject, val idempotencyKey: String)
