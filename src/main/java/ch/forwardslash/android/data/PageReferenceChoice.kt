/*
 * Describes a selectable entry by id, name, state string and eligibility flag.
 */
package ch.forwardslash.android.data

data class PageReferenceChoice(
    val id: String,
    val name: String,
    val state: String,
    val eligible: Boolean
)
