/*
 * One CRM form input, with its options and mapped target.
 */
package ch.forwardslash.android.data

data class CrmFormField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<String>,
    val mapsTo: String,
)
