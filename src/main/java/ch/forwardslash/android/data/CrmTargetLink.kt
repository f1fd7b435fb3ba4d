/*
 * One linked entity by type and id, with an optional name and an availability flag.
 */
package ch.forwardslash.android.data

data class CrmTargetLink(
    val entityType: String,
    val entityId: String,
    val name: String?,
    val available: Boolean,
)
