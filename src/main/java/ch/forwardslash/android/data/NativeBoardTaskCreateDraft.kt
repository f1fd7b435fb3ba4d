/*
 * Holds the inputs for a new task drafted from a board snapshot, defaulting to normal priority, no
 * tags and append placement.
 */
package ch.forwardslash.android.data

data class NativeBoardTaskCreateDraft(
    val source: NativeBoardTaskSnapshot,
    val text: String = "",
    val description: String? = null,
    val status: String? = null,
    val priority: String = "normal",
    val due: String? = null,
    val tags: List<String> = emptyList(),
    val placement: String = "append",
    val afterSeq: Int? = null,
)
