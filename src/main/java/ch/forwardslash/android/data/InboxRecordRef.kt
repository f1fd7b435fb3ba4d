/*
 * Immutable reference to a related record: required id, optional name.
 */
package ch.forwardslash.android.data

data class InboxRecordRef(val id: String, val name: String?)
