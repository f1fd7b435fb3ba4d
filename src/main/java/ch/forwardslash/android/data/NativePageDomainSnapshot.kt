/*
 * Pairs a page id with an optional domain entry.
 */
package ch.forwardslash.android.data

data class NativePageDomainSnapshot(val pageId: String, val domain: NativePageDomain?)
