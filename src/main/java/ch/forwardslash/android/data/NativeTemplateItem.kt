/*
 * Holds one template or snippet record and derives its display kind, a source-qualified identity
 * and a fallback title.
 */
package ch.forwardslash.android.data

data class NativeTemplateItem(
    val source: String,
    val id: String,
    val rawKind: String,
    val name: String?,
    val subject: String?,
    val body: String?,
    val senderDefault: String?,
    val shared: Boolean?,
    val usedCount: Int?,
) {
    /**
     * Snippets always report "snippet"; for other sources, any rawKind except "sms" becomes
     * "email".
     */
    val kind: String
        get() = when {
            source == "snippet" -> "snippet"
            rawKind == "sms" -> "sms"
            else -> "email"
        }
    val identity: String
        get() = "$source:$id"

    /**
     * Names that are null, empty or only whitespace fall back to "Untitled".
     */
    val title: String
        get() = name?.trim()?.takeIf { it.isNotEmpty() } ?: "Untitled"

    // Compares all fields except the usage counter.
    fun sameContent(other: NativeTemplateItem) = copy(usedCount = null) == other.copy(usedCount = null)
}
