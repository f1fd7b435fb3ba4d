package ch.forwardslash.android.data

/** Actor, workspace and role authority for board attachment actions. */
data class NativeBoardAttachmentAuthority(
  val actorId: String,
  val workspaceId: String,
  val role: String,
  val support: Boolean,
)
