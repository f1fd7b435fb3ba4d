/*
 * Saved list definition with ownership, ordering and count data, plus a derived display label and
 * manual flag.
 */
package ch.forwardslash.android.data

data class NativeSavedViewDefinition(
    val id: String,
    val workspaceId: String,
    val name: String?,
    val entity: String,
    val filter: String?,
    val pinned: Boolean,
    val sort: Int?,
    val ownerId: String?,
    val lastUsedAt: String?,
    val version: Int,
    val slug: String?,
    val canManage: Boolean,
    val count: Int? = null,
    val countUnavailable: Boolean = false,
) {
    /**
     * A null, empty or whitespace-only name falls back to the fixed placeholder label.
     */
    val label: String get() = name?.takeIf { it.isNotBlank() } ?: "Untitled list"
    /**
     * A definition counts as manual exactly when it has no filter.
     */
    val manual: Boolean get() = filter == null
}
