/*
 * Pairs a multipart content type with the encoded body bytes.
 */
package ch.forwardslash.android.data

data class PageAssetMultipart(val contentType: String, val bytes: ByteArray)
