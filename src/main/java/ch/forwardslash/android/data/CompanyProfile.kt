/*
 * Parsed company details: scalar fields, addresses, grouped custom fields and counts.
 */
package ch.forwardslash.android.data

data class CompanyProfile(
    val fields: Map<String, String>,
    val addresses: List<Map<String, String>>,
    val customFields: Map<String, List<CompanyCustomField>>,
    val counts: Map<String, Int>,
)
