package ch.forwardslash.android.data

/** A safety-register cap: its ceiling, an optional override and the effective value. */
data class SafetyCap(
    val ceiling: Long,
    val override: Long?,
    val effective: Long,
)
