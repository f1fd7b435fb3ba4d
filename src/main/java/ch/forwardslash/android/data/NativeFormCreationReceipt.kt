/*
 * Carries a form id and a page id together as one value.
 */
package ch.forwardslash.android.data

data class NativeFormCreationReceipt(val formId: String, val pageId: String)
