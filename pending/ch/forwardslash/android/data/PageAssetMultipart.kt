/*
 * Pairs a multipart content type with the encoded body bytes.
 */
package ch.forwardslash.android.data

internal data class PageAssetMultipart(val contentType: String, val bytes: ByteArray)
