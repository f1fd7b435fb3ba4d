/*
 * Row content that shows the status currently chosen in the edit form, read through editStatus
 * from the shared state, with the prefix "Status: ".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal data class ContactDetailStatusLabel(
	private val editStatusState: MutableState<String>
) {
	@Composable
	operator fun invoke(rowScope: RowScope) {
		with(rowScope) { Text("Status: ${editStatus(editStatusState)}") }
	}
}
