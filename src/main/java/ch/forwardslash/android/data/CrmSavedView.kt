package ch.forwardslash.android.data

/**
 * Holds one saved list's metadata; count may be null, and manual defaults to false.
 */
data class CrmSavedView(
    val id: String,
    val name: String,
    val entity: String,
    val pinned: Boolean,
    val version: Int,
    val canManage: Boolean,
    val count: Int?,
    val countUnavailable: Boolean,
    val manual: Boolean = false
)
