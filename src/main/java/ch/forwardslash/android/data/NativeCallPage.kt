/*
 * Holds a list of NativeCallRow entries together with a nullable nextCursor string.
 */
package ch.forwardslash.android.data

data class NativeCallPage(
    val rows: List<NativeCallRow>,
    val nextCursor: String?,
)
