/*
 * Outcome of parseCompanyActivities: either Ready with a page, or Failed with a message text.
 */
package ch.forwardslash.android.data

sealed interface CompanyActivityResult {
    data class Ready(val page: CompanyActivityPage) : CompanyActivityResult
    data class Failed(val message: String) : CompanyActivityResult
}
