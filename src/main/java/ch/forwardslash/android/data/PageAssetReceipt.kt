/*
 * Carries an asset's id, URL, MIME type and byte size.
 */
package ch.forwardslash.android.data

data class PageAssetReceipt(val id: String, val url: String, val mime: String, val bytes: Int)
