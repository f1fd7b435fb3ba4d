/*
 * Builds a content type for an index by applying the function to that item, passing null results
 * through.
 */
package ch.forwardslash.android.ui

public class CampaignRecipientContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
