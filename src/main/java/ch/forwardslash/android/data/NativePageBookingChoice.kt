/*
 * Describes a named booking choice tied to a workspace, with its status and creation time.
 */
package ch.forwardslash.android.data

data class NativePageBookingChoice(
    val id: String,
    val workspaceId: String,
    val createdAt: String,
    val name: String,
    val status: String,
)
