/*
 * Pairs a page id with the id of its workspace.
 */
package ch.forwardslash.android.data

data class NativePagePresentation(val id: String, val workspaceId: String)
