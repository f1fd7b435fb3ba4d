/*
 * Holds a page's core fields; link, view count and custom domain default to null when absent.
 */
package ch.forwardslash.android.data

data class NativePage(
    val id: String,
    val title: String,
    val slug: String,
    val status: String,
    val updatedAt: String,
    val url: String? = null,
    val views: Long? = null,
    val customDomain: String? = null,
    val customDomainKnown: Boolean = false,
)
