/*
 * Holds one activity record of a company as built by parseCompanyActivities, where missing email
 * open and click counts become zero.
 */
package ch.forwardslash.android.data

data class CompanyActivity(
    val id: String,
    val type: String,
    val direction: String?,
    val summary: String?,
    val body: String?,
    val occurredAt: String?,
    val pinned: Boolean,
    val emailStatus: String?,
    val emailOpens: Int,
    val emailClicks: Int,
    val emailThreadId: String?,
    val emailSubject: String?,
    val emailAddr: String?
)
