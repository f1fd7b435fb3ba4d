/*
 * Turns a list index into the selector's key for that item.
 */
package ch.forwardslash.android.ui

    class NativeBoardTaskItemsKey(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {

        override fun invoke(index: Int): Any? = key(items[index])
    }
