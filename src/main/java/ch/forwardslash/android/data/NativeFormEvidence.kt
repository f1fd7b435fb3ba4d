/*
 * Groups a page read ticket with a form id, an optional lease and source, and two flags.
 */
package ch.forwardslash.android.data

class NativeFormEvidence(
    val ticket: NativePageRead,
    val leaseId: String?,
    val formId: String,
    val source: NativeFormSource?,
    val unavailable: Boolean,
    val submissionsRead: Boolean,
)
