/*
 * Ties a command to generation and access counters; each instance gets a fresh random UUID unless
 * one is given.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativePrivacyReview(
    val command: NativePrivacyCommand,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString(),
)
