/*
 * Renders one duplicate candidate from a JSON list as a full-width button showing its name and
 * match reasons. Tapping it stores the candidate in shared state and sets the stage to "plan".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ReasonsItem(
	private val items: List<*>,
	private val candidateState: MutableState<JSONObject?>,
	private val stageState: MutableState<String>
) {
	@Composable
	operator fun invoke(
		it: LazyItemScope,
		index: Int
	) {
		val candidate = items[index] as JSONObject
		// Match reasons without their "exact_" prefix, joined for display
		val reasons = candidate.optJSONArray("reasons")?.let { array ->
			(0 until array.length()).map { position ->
				array.optString(position).removePrefix("exact_")
			}.joinToString(" / ")
		} ?: ""
		// Remembered with all three as keys, so the click lambda is rebuilt only when the
		// candidate or either state object changes.
		val onClick = remember(candidateState, candidate, stageState) {
			{
				candidateState.value = candidate
				stageState.value = "plan"
			}
		}
		TextButton(
			onClick = onClick,
			modifier = Modifier.fillMaxWidth()
		) {
			Column(modifier = Modifier.fillMaxWidth()) {
				Text(candidate.optString("name"))
				// A candidate with no reasons array, or an empty one, shows only its name.
				if (reasons.isNotEmpty()) {
					Text(reasons)
				}
			}
		}
	}
}
