/*
 * Maps company types and contact statuses to tones, and any unmatched or null value falls back to
 * Grey.
 */
package ch.forwardslash.android.data

enum class StatusTone { Grey, Blue, Amber, Red, Green, Indigo }

fun companyStatusTone(type: String?): StatusTone = when (type) {
    "won" -> StatusTone.Green
    "lost" -> StatusTone.Red
    else -> StatusTone.Grey
}

/**
 * Matching is case-sensitive, so "hot" yields Grey.
 */
fun contactStatusTone(status: String?): StatusTone = when (status) {
    "HOT" -> StatusTone.Red
    "Interested" -> StatusTone.Amber
    "Customer" -> StatusTone.Green
    else -> StatusTone.Grey
}
