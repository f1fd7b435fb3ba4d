/*
 * Holds one image entry: its id, name, url, alt text and MIME type, plus decorative and usable
 * flags.
 */
package ch.forwardslash.android.data

data class PageLibraryImage(
    val id: String,
    val name: String,
    val url: String,
    val alt: String,
    val decorative: Boolean,
    val mime: String,
    val usable: Boolean
)
