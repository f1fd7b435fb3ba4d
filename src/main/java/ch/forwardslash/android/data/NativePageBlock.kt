/*
 * Describes one typed block that belongs to the page named by pageId, with config kept as a
 * String.
 */
package ch.forwardslash.android.data

data class NativePageBlock(
    val id: String,
    val pageId: String,
    val type: String,
    val config: String,
    val updatedAt: String,
)
