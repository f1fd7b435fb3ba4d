/*
 * Holds an asset's MIME type together with its raw content bytes.
 */
package ch.forwardslash.android.data

data class PageAssetFile(val mime: String, val bytes: ByteArray)
