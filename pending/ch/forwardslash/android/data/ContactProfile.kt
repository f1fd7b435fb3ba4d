/*
 * Gathers a contact's details: nullable lawful-basis and company strings, lists of emails, phones,
 * history, opportunities and campaigns, and custom fields grouped under string keys.
 */
package ch.forwardslash.android.data

data class ContactProfile(
    val lawfulBasis: String?,
    val basisSource: String?,
    val basisRecordedAt: String?,
    val companyId: String?,
    val companyName: String?,
    val emails: List<ContactChannel>,
    val phones: List<ContactChannel>,
    val history: List<ContactActivity>,
    val opportunities: List<ContactOpportunity>,
    val campaigns: List<ContactCampaign>,
    val customFields: Map<String, List<CompanyCustomField>>,
)
