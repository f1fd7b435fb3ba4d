/*
 * Holds the values of a new call record as plain strings, each defaulting to empty, so a fresh
 * draft starts blank.
 */
package ch.forwardslash.android.data

data class NativeCallCreateDraft(
    val direction: String = "",
    val toNumber: String = "",
    val fromNumber: String = "",
    val contactId: String = "",
    val companyId: String = "",
    val outcome: String = "",
    val duration: String = "",
    val startedAt: String = "",
    val note: String = "",
)
