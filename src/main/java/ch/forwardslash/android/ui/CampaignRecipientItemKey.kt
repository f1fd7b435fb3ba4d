/*
 * Builds a lazy-list key for an index by applying the key function to that item.
 */
package ch.forwardslash.android.ui

public class CampaignRecipientItemKey(
  private val key: (Any?) -> Any,
  private val items: List<*>
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any {
    return key(items[index])
  }
}
