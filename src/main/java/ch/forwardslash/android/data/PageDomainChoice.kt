/*
 * Describes a domain option with its status and its pages flag.
 */
package ch.forwardslash.android.data

data class PageDomainChoice(val id: String, val domain: String, val status: String, val pagesEnabled: Boolean)
