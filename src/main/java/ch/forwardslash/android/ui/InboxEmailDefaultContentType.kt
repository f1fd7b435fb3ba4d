/*
 * Holds a content-type function that ignores its argument and always returns null.
 */
package ch.forwardslash.android.ui

private val InboxEmailDefaultContentType: (Any) -> Any? = { null }
