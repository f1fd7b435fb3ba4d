/*
 * Holds a notification cell's enabled, mandatory and available flags, with an optional reason.
 */
package ch.forwardslash.android.data

data class NotificationCell(val enabled: Boolean, val mandatory: Boolean, val available: Boolean, val reason: String?)
