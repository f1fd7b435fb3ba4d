/*
 * Tags a comment command with generation and access numbers plus an instance id.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCommentReview(
    val command: NativeBoardCommentCommand,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString(),
)
