/*
 * A stateless singleton function that ignores its argument and always returns null.
 */
package ch.forwardslash.android.ui

/**
 * Key/content-type function for the company detail list that returns null for every item.
 */
object CompanyDetailNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
