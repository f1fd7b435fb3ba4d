/*
 * Holds a key function that ignores its argument and always returns null.
 */
package ch.forwardslash.android.ui

private val InboxEmailDefaultKey: (Any) -> Any? = { null }
