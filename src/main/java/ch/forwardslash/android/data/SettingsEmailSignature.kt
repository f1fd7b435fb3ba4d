/*
 * Email signature held in both HTML and plain text forms.
 */
package ch.forwardslash.android.data

data class SettingsEmailSignature(
    val html: String,
    val text: String,
)
