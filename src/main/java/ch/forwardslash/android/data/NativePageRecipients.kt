/*
 * Groups a page's recipients with its merge tokens under the page id.
 */
package ch.forwardslash.android.data

data class NativePageRecipients(
    val pageId: String,
    val recipients: List<NativePageRecipient>,
    val tokens: List<PageMergeToken>,
)
