/*
 * Groups a page presentation, access and surface values, and an optional write summary.
 */
package ch.forwardslash.android.data

data class NativePageWriteRender(
    val presentation: NativePagePresentation,
    val access: Long,
    val surface: Long,
    val summary: NativePageWriteSummary?,
)
