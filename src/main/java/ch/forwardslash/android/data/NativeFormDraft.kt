/*
 * Holds one numbered draft revision and its source; patch parses the changes text again on every
 * access.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class NativeFormDraft(
    val id: String,
    val revision: Long,
    val source: NativeFormSource,
    val changes: String,
) {
    val patch: JSONObject get() = JSONObject(changes)
}
