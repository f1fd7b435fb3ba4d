/*
 * Repeat of pageLabel (built: PagesScreen.4's fuller pageLabel, now in PagesScreen.kt). The rest of this
 * piece stands in PagesScreen.kt.
 */
package ch.forwardslash.android.ui

/**
 * Inserts a space at each ASCII lowercase-to-uppercase boundary, turns underscores into spaces and
 * uppercases the first character. For example, "bookingForm_v2" becomes "booking Form_v2", then
 * "booking Form v2", then "Booking Form v2". A run of capitals such as "HTMLBlock" has no such
 * boundary and stays as it is.
 */
fun pageLabel(value: String): String = value
    .replace(Regex("([a-z])([A-Z])"), "$1 $2")
    .replace('_', ' ')
    .replaceFirstChar { it.uppercase() }
