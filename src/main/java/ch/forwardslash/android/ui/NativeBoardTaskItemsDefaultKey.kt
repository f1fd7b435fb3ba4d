/*
 * A key selector that returns null for every item.
 */
package ch.forwardslash.android.ui

    object NativeBoardTaskItemsDefaultKey : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
    }
