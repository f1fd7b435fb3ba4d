/*
 * Turns a per-share content-type function into the index lookup that lazy lists use. A bad index
 * throws.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeBoardShare

private class NativeBoardShareContentTypeSelector(private val contentType: (NativeBoardShare) -> Any?, private val items: List<NativeBoardShare>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
