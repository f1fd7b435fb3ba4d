/*
 * Pairs a privacy snapshot with reason and confirmation text that callers may supply.
 */
package ch.forwardslash.android.data

internal data class NativePrivacyEditor(
    val source: NativePrivacySnapshot,
    val reason: String = "",
    val confirmation: String = "",
)
