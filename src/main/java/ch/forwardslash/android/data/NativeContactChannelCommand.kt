/*
 * Immutable command describing one action against a contact channel snapshot.
 */
package ch.forwardslash.android.data

import java.util.UUID

/**
 * Unless one is passed in, each instance gets a fresh random attempt UUID, so otherwise identical
 * commands compare unequal.
 */
data class NativeContactChannelCommand(
    val source: NativeContactChannelSnapshot,
    val kind: String,
    val action: String,
    val targetId: String?,
    val replacementId: String?,
    val payload: String?,
    val attempt: String = UUID.randomUUID().toString(),
)
