package ch.forwardslash.android.data

/**
 * One safety-register cap change: the cap's [key] and its new [value].
 */
data class SafetyCapChange(val key: String, val value: Long)
