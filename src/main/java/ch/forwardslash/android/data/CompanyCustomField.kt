/*
 * Describes one custom company field, and value is typed Any?, so callers must check its runtime
 * type before use.
 */
package ch.forwardslash.android.data

data class CompanyCustomField(
    val id: String,
    val name: String,
    val type: String,
    val value: Any?,
    val required: Boolean,
    val choices: List<String>,
    val acceptsMultiple: Boolean,
    val restrictEditRole: String?
)
