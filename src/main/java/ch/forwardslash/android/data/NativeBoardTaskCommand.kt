/*
 * Describes a change to one named field, paired with its source snapshot.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardTaskCommand(
    val source: NativeBoardTaskSnapshot,
    val field: String,
    val payload: String,
    val key: String = UUID.randomUUID().toString(),
    val roster: NativeBoardMemberRoster? = null
)
