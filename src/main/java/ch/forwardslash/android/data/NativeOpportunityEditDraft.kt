/*
 * Keeps the editable opportunity fields as raw strings, including value, confidence and close
 * date.
 */
package ch.forwardslash.android.data

data class NativeOpportunityEditDraft(
    val name: String,
    val value: String,
    val period: String,
    val confidence: String,
    val ownerId: String,
    val closeAt: String,
)
