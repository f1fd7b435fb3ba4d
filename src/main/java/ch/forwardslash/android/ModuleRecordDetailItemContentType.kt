/*
 * Maps a list index to a content type by applying contentType to the Pair at that index; the
 * result may be null.
 */
package ch.forwardslash.android

class ModuleRecordDetailItemContentType(
    private val contentType: Function1<Pair<String, String>, Any?>,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
  override operator fun invoke(it: Int): Any? {
    val item = items[it]
    return contentType(item)
  }
}
