/*
 * Describes one hold on an entity, identified by entityType and entityId, with reason and
 * createdAt kept as strings.
 */
package ch.forwardslash.android.data

data class RetentionHold(
    val id: String,
    val entityType: String,
    val entityId: String,
    val reason: String,
    val createdAt: String,
)
