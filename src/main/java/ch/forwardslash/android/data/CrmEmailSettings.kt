/*
 * Groups email settings: blackout entries, BCC address, senders and keyed signatures.
 */
package ch.forwardslash.android.data

data class CrmEmailSettings(
    val blackout: List<String>,
    val bccAddress: String,
    val senders: List<SettingsEmailSender>,
    val signatures: Map<String, SettingsEmailSignature>,
)
