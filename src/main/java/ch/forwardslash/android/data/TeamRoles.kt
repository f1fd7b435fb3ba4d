package ch.forwardslash.android.data

/** A workspace role, who holds it, and the capabilities it grants. */
data class TeamRoles(
    val role: String,
    val holders: List<Pair<String, Int>>,
    val capabilities: List<TeamCapability>,
)
