/*
 * Pairs a link's type string with its target id string.
 */
package ch.forwardslash.android.data

data class InboxThreadLink(val type: String, val id: String)
