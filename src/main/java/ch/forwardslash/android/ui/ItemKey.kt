/*
 * Turns a per-row key function into one that takes a list position. A position outside items
 * throws.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeBoardCsvRow

private class ItemKey(
    private val key: (IndexedValue<NativeBoardCsvRow>) -> Any,
    private val items: List<IndexedValue<NativeBoardCsvRow>>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
