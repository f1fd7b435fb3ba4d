package ch.forwardslash.android.data

/** A board activity entry. */
data class NativeBoardActivity(
  val actor: String,
  val action: String,
  val field: String?,
  val itemSeq: Int?,
  val createdAt: String,
)
