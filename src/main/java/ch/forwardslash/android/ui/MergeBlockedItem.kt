/*
 * Renders one merge blocker from a list of JSON objects as a line in the theme's error colour,
 * with a default message when the object has no reason.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class MergeBlockedItem(
	private val items: List<*>
) {
	@Composable
	operator fun invoke(
		it: LazyItemScope,
		index: Int
	) {
		val blocker = items[index] as JSONObject
		Text(
			"Merge blocked: " + blocker.optString("reason", "Resolve this condition first."),
			color = MaterialTheme.colorScheme.error
		)
	}
}
