/*
 * Checks Board write permission through workspace authority and guards dispatch of a write.
 */
package ch.forwardslash.android.data

internal const val NATIVE_BOARD_READ_ONLY =
    "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."

internal fun nativeBoardWritePermitted(
    profile: ApiResponse,
    workspaceId: String,
    actorId: String? = null
): Boolean {
    // Writing is permitted exactly when nativeWorkspaceAuthority returns non-null.
    return nativeWorkspaceAuthority(profile, workspaceId, actorId) != null
}

internal fun <T> dispatchNativeBoardWrite(
    profile: ApiResponse,
    workspaceId: String,
    actorId: String?,
    current: () -> Boolean,
    send: () -> T?
): T? {
    return dispatchNativeBoardTask({
        // && short-circuits, so current() is evaluated only after the permission check passes.
        nativeBoardWritePermitted(profile, workspaceId, actorId) && current()
    }, send)
}
