/*
 * Holds the actor, original and revision a document file ticket was issued for; id defaults to a
 * random UUID.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativePageDocumentFileTicket(
    val id: String = UUID.randomUUID().toString(),
    val presenter: NativePagePresentation,
    val actorId: String,
    val original: NativePageOriginal?,
    val access: Long,
    val revision: Long,
    val exportJson: String? = null
)
