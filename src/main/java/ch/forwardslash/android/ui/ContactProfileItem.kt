/*
 * Renders a contact's company section in a lazy list item: a title, then either a button that
 * reports the linked company id to the callback or a muted placeholder line.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactProfile

internal class ContactProfileItem(
    private val profile: ContactProfile,
    private val onOpenCompany: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FsCard {
            Text("Company", style = MaterialTheme.typography.titleMedium)
            if (profile.companyId != null) {
                TextButton(onClick = { onOpenCompany(profile.companyId) }) {
                    // The label falls back to the raw id when no company name is present.
                    Text(profile.companyName ?: profile.companyId)
                }
            } else {
                Text("No company linked.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
