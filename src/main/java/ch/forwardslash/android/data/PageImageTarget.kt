/*
 * Names a page image by its path segments and a display label.
 */
package ch.forwardslash.android.data

data class PageImageTarget(
    val path: List<String>,
    val label: String,
) {
    val id get() = path.joinToString(".")
}
