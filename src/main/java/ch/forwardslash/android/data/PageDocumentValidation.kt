/*
 * Pairs a validity flag with the list of issues found.
 */
package ch.forwardslash.android.data

data class PageDocumentValidation(val valid: Boolean, val issues: List<String>)
