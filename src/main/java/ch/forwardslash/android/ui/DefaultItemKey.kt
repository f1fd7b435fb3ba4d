/*
 * Gives every item a null key, so Compose lazy lists key items by their position.
 */
package ch.forwardslash.android.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
