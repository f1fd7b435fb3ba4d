/*
 * Bundles targets with selectable owners and linkable entities, plus flags for management rights
 * and option availability.
 */
package ch.forwardslash.android.data

data class CrmTargets(
    val items: List<CrmTarget>,
    val owners: List<TargetOption>,
    val projects: List<TargetOption>,
    val companies: List<TargetOption>,
    val pipelines: List<TargetOption>,
    val canManage: Boolean,
    val optionsUnavailable: Boolean,
) {
    /**
     * Unknown types, including owners, yield an empty list.
     */
    fun choices(type: String): List<TargetOption> = when (type) {
        "pipeline" -> pipelines
        "project" -> projects
        "company" -> companies
        else -> emptyList()
    }
}
