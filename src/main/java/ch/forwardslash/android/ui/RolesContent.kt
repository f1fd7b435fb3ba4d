/*
 * Lists how many members hold each role, then which roles each capability allows, capitalizing
 * only the first character of each role name.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.TeamRoles

@Suppress("FunctionName", "ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.RolesContent(
    roles: TeamRoles,
) {
    Text("Roles & permissions", style = MaterialTheme.typography.titleMedium)
    // For example, a holders entry ("admin", 2) renders "Admin · 2 members"; a count of 1 still
    // reads "members".
    roles.holders.forEach { (role, count) -> Text(role.replaceFirstChar { it.uppercase() } + " · $count members") }
    roles.capabilities.forEach { row ->
        Text("${row.label}: ${row.allowedRoles.joinToString { it.replaceFirstChar { c -> c.uppercase() } }}")
    }
}
