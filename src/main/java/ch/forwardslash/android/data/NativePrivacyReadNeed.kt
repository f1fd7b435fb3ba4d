/*
 * Bundles a privacy command with an optional receipt and an epoch value.
 */
package ch.forwardslash.android.data

data class NativePrivacyReadNeed(
    val command: NativePrivacyCommand,
    val receipt: NativePrivacyReceipt?,
    val epoch: Long,
)
