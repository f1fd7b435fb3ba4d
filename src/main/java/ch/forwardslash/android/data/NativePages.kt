/*
 * A page list with an optional handle and a namespace-unavailable flag.
 */
package ch.forwardslash.android.data

data class NativePages(
    val pages: List<NativePage>,
    val handle: String?,
    val namespaceUnavailable: Boolean,
)
