/*
 * Settings view of an email sender; name and defaultSource may be null.
 */
package ch.forwardslash.android.data

data class SettingsEmailSender(
    val id: String,
    val address: String,
    val name: String?,
    val provider: String,
    val visibility: String,
    val isDefault: Boolean,
    val defaultSource: String?,
)
