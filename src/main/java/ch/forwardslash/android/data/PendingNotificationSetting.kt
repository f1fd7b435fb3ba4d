/*
 * Pairs a notification settings row with one channel and its enabled flag.
 */
package ch.forwardslash.android.data

data class PendingNotificationSetting(
    val row: NotificationSettingsRow,
    val channel: String,
    val enabled: Boolean
)
