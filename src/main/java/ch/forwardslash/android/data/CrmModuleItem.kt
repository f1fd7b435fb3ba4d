/*
 * A CRM module list entry; fields defaults to an empty map.
 */
package ch.forwardslash.android.data

data class CrmModuleItem(
    val id: String,
    val title: String,
    val detail: String,
    val fields: Map<String, String> = emptyMap(),
)
