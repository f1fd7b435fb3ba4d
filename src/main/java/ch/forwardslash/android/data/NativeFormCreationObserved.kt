/*
 * Holds the creation timestamps observed for the page, form and hero.
 */
package ch.forwardslash.android.data

data class NativeFormCreationObserved(
    val pageCreatedAt: String,
    val formCreatedAt: String?,
    val heroId: String?,
    val heroCreatedAt: String?
)
