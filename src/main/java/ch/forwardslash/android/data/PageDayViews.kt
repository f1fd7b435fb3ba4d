/*
 * Pairs a date string with its view count.
 */
package ch.forwardslash.android.data

data class PageDayViews(val date: String, val views: Int)
