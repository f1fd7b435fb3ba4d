/*
 * Holds email settings values; every field has a default, so any subset can be supplied.
 */
package ch.forwardslash.android.data

data class EmailSettingsReceipt(
    val blackout: List<String>? = null,
    val bccAddress: String? = null,
    val signature: SettingsEmailSignature? = null,
    val htmlSanitized: Boolean = false,
    val senderDefault: Boolean = false,
)
