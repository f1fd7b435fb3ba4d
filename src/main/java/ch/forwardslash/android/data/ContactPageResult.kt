/*
 * Result of loading a contact page: either a Ready page or a Failed message string.
 */
package ch.forwardslash.android.data

sealed interface ContactPageResult {
    data class Ready(val page: ContactPage) : ContactPageResult

    data class Failed(val message: String) : ContactPageResult
}
