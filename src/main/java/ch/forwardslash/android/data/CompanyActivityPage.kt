/*
 * Holds one fetched batch of company activities, where a null nextCursor means no cursor came
 * back.
 */
package ch.forwardslash.android.data

data class CompanyActivityPage(
    val items: List<CompanyActivity>,
    val nextCursor: String?
)
