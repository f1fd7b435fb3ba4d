/*
 * Holds an actor's role within a workspace and a support-active flag.
 */
package ch.forwardslash.android.data

data class NativeWorkspaceAuthority(
    val actorId: String,
    val workspaceId: String,
    val role: String,
    val supportActive: Boolean,
)
