/*
 * One page of CrmContact records plus a nullable nextCursor string.
 */
package ch.forwardslash.android.data

data class ContactPage(
    val contacts: List<CrmContact>,
    val nextCursor: String?,
)
