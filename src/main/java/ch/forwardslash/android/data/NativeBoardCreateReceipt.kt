/*
 * Holds a public id plus creation and update timestamps, all as strings.
 */
package ch.forwardslash.android.data

data class NativeBoardCreateReceipt(val publicId: String, val createdAt: String, val updatedAt: String)
