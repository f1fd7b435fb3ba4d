/*
 * Outcome of loading a company page: the page or a failure message.
 */
package ch.forwardslash.android.data

sealed interface CompanyPageResult {
    data class Ready(val page: CompanyPage) : CompanyPageResult

    data class Failed(val message: String) : CompanyPageResult
}
