/*
 * Renders one lazy-list item that asks the user to confirm the merge. It names the record to keep
 * and counts the linked records that will move. It reads the plan, the winner id and the candidate
 * from shared state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ch.forwardslash.android.data.CrmContact
import org.json.JSONArray
import org.json.JSONObject

internal class ContactDuplicateReviewSummaryItem(
    private val contact: CrmContact,
    private val plan: MutableState<JSONObject?>,
    private val winnerId: MutableState<String>,
    private val candidate: MutableState<JSONObject?>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        if ((p3 and 0x11) == 16 && p2.skipping) { p2.skipToGroupEnd(); return }
        if (isTraceInProgress()) {
            traceEventStart(1509053491, p3, -1, "ch.forwardslash.android.ui.ContactDuplicateReviewDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContactDuplicateReviewDialog.kt:159)")
        }
        // With no plan, or a plan without an associations array, the count is zero.
        val associations = plan.value?.optJSONArray("associations") ?: JSONArray()
        // Only entries whose action is "move" count, and a missing count adds 0. For example,
        // [{"action":"move","count":3},{"action":"other","count":2},{"action":"move"}] gives 3.
        val linked = (0 until associations.length()).sumOf { index ->
            associations.optJSONObject(index)?.takeIf { it.optString("action") == "move" }?.optInt("count") ?: 0
        }
        // The fixed phrase appears only when there is no candidate at all. A candidate without a
        // "name" key still goes through optString and yields its default.
        val target = if (winnerId.value == contact.id) contact.displayName else candidate.value?.optString("name") ?: "selected contact"
        Text("Keep $target and archive the other record? $linked linked records will move. This cannot be undone here.")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
