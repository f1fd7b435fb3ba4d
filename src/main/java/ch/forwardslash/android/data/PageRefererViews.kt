/*
 * Pairs a referer string with its integer view count.
 */
package ch.forwardslash.android.data

data class PageRefererViews(
    val referer: String,
    val views: Int
)
