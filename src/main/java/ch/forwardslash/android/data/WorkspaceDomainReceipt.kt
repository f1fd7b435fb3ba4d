/*
 * What a domain command did, as the message shown once parseWorkspaceDomainReceipt accepts it.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainReceipt(val message: String)
