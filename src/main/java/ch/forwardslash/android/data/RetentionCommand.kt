/*
 * Pairs a string action with a JSON payload; id defaults to null, and data-class equality compares
 * the JSONObject payload by reference.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class RetentionCommand(
    /** Endpoint action. */
    val action: String,
    val payload: JSONObject,
    /** Optional client operation id. */
    val id: String? = null,
)
