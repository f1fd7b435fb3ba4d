/*
 * Looks up the row at a list position and passes it to contentType, whose answer may be null.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeBoardCsvRow

private class ItemContentType(
    private val contentType: (IndexedValue<NativeBoardCsvRow>) -> Any?,
    private val items: List<IndexedValue<NativeBoardCsvRow>>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
