/*
 * Immutable task fields as parseInboxTaskRecord builds them. Timestamps stay strings checked by
 * Instant.parse, revision is non-negative, and the can-flags come from a nested capabilities
 * object.
 */
package ch.forwardslash.android.data

data class InboxTaskRecord(
    val id: String,
    val text: String?,
    val kind: String?,
    val dueAt: String?,
    val completedAt: String?,
    val revision: Long,
    val company: InboxRecordRef?,
    val contact: InboxRecordRef?,
    val assignee: InboxRecordRef?,
    val sourceMeetingId: String?,
    val createdBy: String?,
    val createdAt: String,
    val canEdit: Boolean,
    val canComplete: Boolean,
    val canDelete: Boolean,
)
