/*
 * Holds a possible sender's contact details, optional matched company, state and creation time,
 * all as strings.
 */
package ch.forwardslash.android.data

data class InboxPotentialSender(val id: String, val name: String?, val email: String?, val phone: String?, val firstEmailId: String?, val matchedCompanyId: String?, val matchedCompanyName: String?, val state: String, val createdAt: String)
