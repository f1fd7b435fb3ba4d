/*
 * Groups a digest cadence string with an hour and a timezone string.
 */
package ch.forwardslash.android.data

data class NotificationDigest(val cadence: String, val hour: Int, val timezone: String)
