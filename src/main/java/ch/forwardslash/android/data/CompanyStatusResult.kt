/*
 * Either a list of company status options or a failure message.
 */
package ch.forwardslash.android.data

sealed interface CompanyStatusResult {
    data class Ready(val statuses: List<CompanyStatusOption>) : CompanyStatusResult
    data class Failed(val message: String) : CompanyStatusResult
}
