/*
 * The landing screen after sign-in and after a workspace switch: today's counts of the workspace
 * (companies, people, tasks due, unread inbox) as overviewCounts reads them. A count the server
 * did not give shows as not available.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OverviewScreen(api: ForwardslashApi, workspace: String) {
    var counts by remember { mutableStateOf<Map<String, Int?>?>(null) }
    LaunchedEffect(api) { counts = withContext(Dispatchers.IO) { api.overviewCounts() } }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Today in $workspace", style = MaterialTheme.typography.titleLarge)
        val loaded = counts
        if (loaded == null) FsLoadingSkeleton("Loading today's counts…")
        else loaded.forEach { (label, count) ->
            // One node per count, so a screen reader reads label and number together.
            FsCard(Modifier.semantics(mergeDescendants = true) {}) {
                Text(label, color = FsColor.muted)
                Text(count?.toString() ?: "Not available", style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
}
