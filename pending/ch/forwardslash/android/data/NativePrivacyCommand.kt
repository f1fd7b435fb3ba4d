/*
 * A privacy action on a snapshot, with a random attempt id by default.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativePrivacyCommand(
    val source: NativePrivacySnapshot,
    val action: String,
    val payload: String?,
    val attempt: String = UUID.randomUUID().toString(),
)
