/*
 * Pairs a label with a list of allowed role names.
 */
package ch.forwardslash.android.data

data class TeamCapability(
    val label: String,
    val allowedRoles: List<String>,
)
