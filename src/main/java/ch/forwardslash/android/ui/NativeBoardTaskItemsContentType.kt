/*
 * Turns a list index into the content type the selector gives that item.
 */
package ch.forwardslash.android.ui

    class NativeBoardTaskItemsContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {

        override fun invoke(index: Int): Any? = contentType(items[index])
    }
