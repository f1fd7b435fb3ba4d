/*
 * A versioned row, flagged as group or not, that maps string keys to cells.
 */
package ch.forwardslash.android.data

data class NotificationSettingsRow(val id: String, val group: Boolean, val version: Int, val cells: Map<String, NotificationCell>)
