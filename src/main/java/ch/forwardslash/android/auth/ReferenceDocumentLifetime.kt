/*
 * Issues tickets that bind a same-origin URL to this instance's owner id and current epoch.
 * current accepts a ticket only if no navigation or dispose has bumped the epoch since, and the
 * URL is unchanged. After dispose, capture always returns null.
 */
package ch.forwardslash.android.auth

import java.util.UUID

internal class ReferenceDocumentLifetime(
    val origin: String,
    val owner: String = UUID.randomUUID().toString(),
) {
  private var disposed = false
  private var epoch = 0L

  fun capture(url: String?): ReferenceDocumentTicket? =
      if (disposed || !referenceSameOrigin(url, origin)) null
      else ReferenceDocumentTicket(owner, epoch, requireNotNull(url))

  fun current(ticket: ReferenceDocumentTicket, url: String?): Boolean =
      !disposed &&
          ticket.owner == owner &&
          ticket.epoch == epoch &&
          ticket.url == url &&
          referenceSameOrigin(url, origin)

  fun navigation() {
    epoch += 1
  }

  fun dispose() {
    disposed = true
    epoch += 1
  }
}
