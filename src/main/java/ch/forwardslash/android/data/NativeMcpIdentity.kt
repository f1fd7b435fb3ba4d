/*
 * Pairs workspace and actor ids with a credential epoch number.
 */
package ch.forwardslash.android.data

data class NativeMcpIdentity(
    val workspaceId: String,
    val actorId: String,
    val credentialEpoch: Long,
)
