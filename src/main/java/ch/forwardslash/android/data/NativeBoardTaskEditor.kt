/*
 * Describes a single field edit on a task snapshot, seeding the starting value, null flag and tags
 * from the snapshot's current item.
 */
package ch.forwardslash.android.data

/**
 * Unknown fields start empty and the watcher fields start from the snapshot's actor id. isNull is
 * true only for description, status or due, when that value is null or the item itself is absent.
 */
data class NativeBoardTaskEditor(
    val source: NativeBoardTaskSnapshot,
    val field: String,
    val value: String = when (field) {
        "status" -> source.item?.status.orEmpty()
        "priority" -> source.item?.priority ?: "normal"
        "due" -> source.item?.due.orEmpty()
        "description" -> source.item?.description.orEmpty()
        "text" -> source.item?.text.orEmpty()
        "addWatcher", "removeWatcher" -> source.actorId
        else -> ""
    },
    val isNull: Boolean = when (field) {
        "description" -> source.item?.description == null
        "status" -> source.item?.status == null
        "due" -> source.item?.due == null
        else -> false
    },
    val tags: List<String> = source.item?.tags.orEmpty(),
    val roster: NativeBoardMemberRoster? = null,
)
