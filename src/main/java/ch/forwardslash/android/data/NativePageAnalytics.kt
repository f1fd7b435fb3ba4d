/*
 * Bundles a page's totals with its per-day and top-referer view lists.
 */
package ch.forwardslash.android.data

data class NativePageAnalytics(
    val views: Int,
    val uniques: Int,
    val avgDuration: Int,
    val submissions: Int,
    val byDay: List<PageDayViews>,
    val topReferers: List<PageRefererViews>,
)
