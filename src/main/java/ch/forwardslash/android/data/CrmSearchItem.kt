/*
 * One search hit as parsed: category array, type, identity, optional display strings and scalar
 * fields.
 */
package ch.forwardslash.android.data

data class CrmSearchItem(
    val category: String,
    val type: String,
    val id: String,
    val label: String,
    val companyId: String?,
    val subtitle: String?,
    val highlight: String?,
    val fields: Map<String, String>,
    val completed: Boolean?,
)
