/*
 * Holds one batch of CrmCompany results together with the nextCursor returned alongside them.
 */
package ch.forwardslash.android.data

data class CompanyPage(
    val companies: List<CrmCompany>,
    val nextCursor: String?
)
