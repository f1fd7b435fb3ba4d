/*
 * Waits out a removal receipt's restore window by polling the clock, then clears the shared
 * receipt state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.SuppressionRemovalReceipt
import java.time.Instant
import kotlinx.coroutines.delay

// Clears the receipt once its restore window has passed, unless another receipt replaced it meanwhile.
internal suspend fun restorationExpiry(restoration: MutableState<SuppressionRemovalReceipt?>) {
    val receipt = restoration.value ?: return
    // restoreExpiresAt must be an ISO-8601 instant, or Instant.parse throws. If the time has
    // already passed, the loop never runs and the receipt is cleared at once.
    while (Instant.now().isBefore(Instant.parse(receipt.restoreExpiresAt))) delay(1_000)
    // If the state was set to null during the wait, the equals check fails and nothing is written.
    if (restoration.value == receipt) restoration.value = null
}
