/*
 * Renders one merge conflict from a JSON list as a choice row labelled with the field, winner and
 * loser values. The chosen value is kept in a shared map keyed by field name.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

internal class ChoiceItem(
	private val items: List<*>,
	private val choices: SnapshotStateMap<String, String>
) {
	@Composable
	operator fun invoke(
		it: LazyItemScope,
		index: Int
	) {
		val conflict = items[index] as JSONObject
		// Only the first character is uppercased, so "email" becomes "Email".
		val fieldLabel = conflict.optString("field").replaceFirstChar { char -> char.uppercase() }
		val label = fieldLabel + ": " + conflict.optString("winner") + " / " + conflict.optString("loser")
		val onSelect = remember(choices, conflict) {
			{ value: String ->
				choices[conflict.optString("field")] = value
			}
		}
		ChoiceRow(
			label,
			conflict.optString("field"),
			choices[conflict.optString("field")],
			onSelect
		)
	}
}
