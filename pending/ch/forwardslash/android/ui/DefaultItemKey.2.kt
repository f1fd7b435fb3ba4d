/*
 * Key function that returns null for every item, whatever its value.
 */
package ch.forwardslash.android.ui

object DefaultItemKey : (Any?) -> Nothing? {
  override operator fun invoke(item: Any?): Nothing? = null
}
