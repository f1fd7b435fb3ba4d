/*
 * Maps a list index to its key by taking the Pair at that index and applying the key function.
 */
package ch.forwardslash.android

class ModuleRecordDetailItemKey(
    private val key: Function1<Pair<String, String>, Any>,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any> {
  override operator fun invoke(it: Int): Any {
    // An index outside items throws.
    val item = items[it]
    return key(item)
  }
}
