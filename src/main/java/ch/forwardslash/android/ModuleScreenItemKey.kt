/*
 * Turns a list index into the key of the CrmModuleItem at that index by applying the supplied key
 * function; the key is non-null.
 */
package ch.forwardslash.android

import ch.forwardslash.android.data.CrmModuleItem

class ModuleScreenItemKey(
    private val key: Function1<CrmModuleItem, Any>,
    private val items: List<CrmModuleItem>,
) : Function1<Int, Any> {
  override operator fun invoke(it: Int): Any {
    val item = items[it]
    return key(item)
  }
}
