package ch.forwardslash.android.data

/** One entry on the DNC list. */
data class DncEntry(val phone: String, val reason: String?, val createdAt: String)
