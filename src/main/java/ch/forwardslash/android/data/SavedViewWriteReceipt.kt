/*
 * Wraps the result of a saved-view write; view may be null.
 */
package ch.forwardslash.android.data

data class SavedViewWriteReceipt(val view: NativeSavedViewDefinition?)
