/*
 * Carries one asset as a kind string paired with a value string.
 */
package ch.forwardslash.android.data

data class PagePersonalAsset(
    val kind: String,
    val value: String
)
