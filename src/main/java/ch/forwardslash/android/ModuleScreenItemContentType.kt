/*
 * Turns a list index into the content type of the CrmModuleItem at that index using the supplied
 * function, which may yield null.
 */
package ch.forwardslash.android

import ch.forwardslash.android.data.CrmModuleItem

class ModuleScreenItemContentType(
    private val contentType: Function1<CrmModuleItem, Any?>,
    private val items: List<CrmModuleItem>,
) : Function1<Int, Any?> {
  override operator fun invoke(it: Int): Any? {
    val item = items[it]
    return contentType(item)
  }
}
