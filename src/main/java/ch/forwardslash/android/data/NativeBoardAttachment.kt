package ch.forwardslash.android.data

/** Board attachment metadata. */
data class NativeBoardAttachment(
  val id: String,
  val filename: String,
  val contentType: String,
  val size: Long,
  val createdAt: String,
)
