/*
 * Groups a page document's JSON with its title, slug, slide types and version.
 */
package ch.forwardslash.android.data

data class PageDocumentCandidate(val json: String, val title: String, val slug: String, val slideTypes: List<String>, val version: Int = 1)
