package ch.forwardslash.android.ui

/** Default per-item content type of the contacts list: none. */
internal class NullItemKey : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
