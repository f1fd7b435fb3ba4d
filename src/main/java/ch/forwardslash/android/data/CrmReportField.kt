/*
 * Describes one report field: its kind, allowed operators, groupability and options.
 */
package ch.forwardslash.android.data

data class CrmReportField(
    val name: String,
    val label: String,
    val kind: String,
    val ops: List<String>,
    val groupable: Boolean,
    val options: List<CrmReportOption>
)
