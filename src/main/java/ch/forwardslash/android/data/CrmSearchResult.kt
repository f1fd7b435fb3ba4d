/*
 * Search outcome: either the parsed items or a user-facing failure message.
 */
package ch.forwardslash.android.data

sealed interface CrmSearchResult {
    data class Ready(val results: CrmSearchResults) : CrmSearchResult

    data class Failed(val message: String) : CrmSearchResult
}
