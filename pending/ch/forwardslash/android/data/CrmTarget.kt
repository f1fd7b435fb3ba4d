/*
 * Holds one target as loaded: its goal, date range, optional owner, linked entities and progress
 * values that may be missing.
 */
package ch.forwardslash.android.data

data class CrmTarget(
    val id: String,
    val name: String,
    val objective: String,
    val metric: String,
    val goalValue: Long,
    val rangeStart: String,
    val rangeEnd: String,
    val ownerId: String?,
    val ownerName: String?,
    val ownerAvailable: Boolean,
    val links: List<CrmTargetLink>,
    val currentValue: Long?,
    val progressPercent: Double?,
    val progressState: String,
    val version: Int,
) {
    /**
     * Requires both values to be present and a state other than "unavailable".
     */
    val progressAvailable: Boolean
        get() = currentValue != null && progressPercent != null && progressState != "unavailable"
}
