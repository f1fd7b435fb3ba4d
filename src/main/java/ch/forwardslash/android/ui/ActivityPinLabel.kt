/*
 * Labels the pin toggle with the action it performs: "Unpin" for an already pinned activity,
 * otherwise "Pin".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.CompanyActivity

@Composable
private fun RowScope.ActivityPinLabel(activity: CompanyActivity) {
    Text(if (activity.pinned) "Unpin" else "Pin")
}
