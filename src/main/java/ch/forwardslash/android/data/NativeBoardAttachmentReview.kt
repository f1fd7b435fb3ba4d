/*
 * Holds a delete request with its display text and its generation and access counters; instance
 * defaults to a random UUID, so each review is distinct.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardAttachmentReview(
    val command: NativeBoardAttachmentDelete,
    val presentation: String,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString(),
)
