/*
 * Bundles group rows, event rows and the digest into one settings value.
 */
package ch.forwardslash.android.data

data class NotificationSettings(
    val groups: List<NotificationSettingsRow>,
    val events: List<NotificationSettingsRow>,
    val digest: NotificationDigest
)
