/*
 * The page a page command changed, as parsePageReceipt confirms it.
 */
package ch.forwardslash.android.data

data class PageReceipt(val pageId: String)
