/*
 * Draws the opportunity at a given index as a card and delegates the card body, with the open
 * callback, to OpportunityCardContent.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactOpportunity

internal class OpportunityItemContent(
  private val items: List<ContactOpportunity>,
  private val onOpenOpportunity: (ContactOpportunity) -> Unit,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // The index must be within items, or this throws.
    val opportunity = items[index]
    FsCard {
      OpportunityCard(onOpenOpportunity, opportunity).invoke(this)
    }
  }
}
