/*
 * Returns null for every item, so all lazy items share one content type.
 */
package ch.forwardslash.android.ui

// Default content type for lazy list items: none.
internal object CompanyItemNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
