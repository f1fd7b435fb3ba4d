/*
 * Uses the same count categories as ListEnrollmentPreview, minus totals, version and fingerprint.
 */
package ch.forwardslash.android.data

data class ListEnrollmentResult(
    val enrolled: Int,
    val suppressed: Int,
    val alreadyEnrolled: Int,
    val noEmail: Int,
    val noPhone: Int,
    val consentOrDnc: Int,
)
