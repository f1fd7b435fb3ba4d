/*
 * Data class equality on all four fields decides whether snapshot originals match.
 */
package ch.forwardslash.android.data

data class NativePageOriginal(
    val id: String,
    val workspaceId: String,
    val createdAt: String,
    val fingerprint: String,
)
