/*
 * Holds per-category counts for a list enrollment, plus a view version and a fingerprint string.
 */
package ch.forwardslash.android.data

data class ListEnrollmentPreview(
    val sourceCount: Int,
    val recipientCount: Int,
    val eligible: Int,
    val suppressed: Int,
    val alreadyEnrolled: Int,
    val noEmail: Int,
    val noPhone: Int,
    val consentOrDnc: Int,
    val viewVersion: Int,
    val fingerprint: String,
)
