/*
 * Saved-list membership as an identifier list paired with an integer version.
 */
package ch.forwardslash.android.data

data class NativeSavedListMembers(
    val ids: List<String>,
    val version: Int,
)
