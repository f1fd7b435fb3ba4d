/*
 * Turns a per-share key function into an index lookup on items. An index outside items throws.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeBoardShare

private class NativeBoardShareKeySelector(private val key: (NativeBoardShare) -> Any, private val items: List<NativeBoardShare>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
