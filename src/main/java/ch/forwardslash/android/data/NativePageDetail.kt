/*
 * Bundles a page, its blocks, a role string and optional settings text.
 */
package ch.forwardslash.android.data

data class NativePageDetail(
  val page: NativePage,
  val blocks: List<NativePageBlock>,
  val role: String,
  val settings: String? = null,
)
