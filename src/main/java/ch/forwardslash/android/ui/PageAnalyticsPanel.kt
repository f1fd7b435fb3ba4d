/*
 * Loads a page's analytics off the main thread and shows them in a card. A keyed effect writes
 * loading, freshness, error and snapshot state, which the card reads. The refresh button bumps a
 * counter that relaunches the effect. On failure the last snapshot stays visible, labelled as
 * earlier, except after a 403 or 404.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageAnalytics
import ch.forwardslash.android.data.parseNativePageAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PageAnalyticsPanel(api: ForwardslashApi, pageId: String, onSessionExpired: () -> Unit) {
    // All state is keyed on api and pageId, so switching page drops the old snapshot instead of
    // showing another page's counts.
    val snapshot = remember(api, pageId) { mutableStateOf<NativePageAnalytics?>(null) }
    val loading = remember(api, pageId) { mutableStateOf(false) }
    val fresh = remember(api, pageId) { mutableStateOf(false) }
    val error = remember(api, pageId) { mutableStateOf<String?>(null) }
    val reload = remember(api, pageId) { mutableStateOf(0) }

    LaunchedEffect(api, pageId, reload.value) {
        loading.value = true
        // Cleared before each fetch, so a kept snapshot reads as earlier until a parse succeeds.
        fresh.value = false
        error.value = null
        try {
            val response = withContext(Dispatchers.IO) { api.getPageAnalytics(pageId) }
            // A 401 notifies the caller, but the response is still parsed and reported below if
            // parsing yields nothing.
            if (response.status == 401) onSessionExpired()
            val analytics = parseNativePageAnalytics(response)
            if (analytics != null) {
                snapshot.value = analytics
                fresh.value = true
            } else {
                // Only 403 and 404 clear the snapshot; other failures keep it under "Earlier
                // snapshot".
                if (response.status == 403 || response.status == 404) snapshot.value = null
                error.value = response.message ?:
                    "Analytics could not be refreshed. Previously loaded counts are shown only as an earlier snapshot."
            }
        } finally {
            // Clears loading even when the call throws or a key change cancels the effect.
            loading.value = false
        }
    }

    FsCard {
        Text("Page analytics", style = MaterialTheme.typography.titleMedium)
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { FsBanner(it, true) }
        snapshot.value?.let { current ->
            if (!fresh.value) Text("Earlier snapshot")
            Text("Views: ${current.views}")
            Text("Unique visitors: ${current.uniques}")
            Text("Average recorded duration: ${current.avgDuration} ms")
            Text("Submissions: ${current.submissions}")
            Text("Views by day (UTC)", style = MaterialTheme.typography.titleSmall)
            if (current.byDay.isEmpty()) Text("No recorded daily views.")
            current.byDay.forEach { point -> Text("${point.date}: ${point.views}") }
            Text("Top referrers", style = MaterialTheme.typography.titleSmall)
            if (current.topReferers.isEmpty()) Text("No recorded referrers.")
            current.topReferers.forEach { referer ->
                Text("${referer.referer.ifEmpty { "(empty referrer)" }}: ${referer.views}")
            }
        }
        // Disabled while loading; each press moves reload from, say, 0 to 1, which relaunches the
        // effect.
        TextButton(onClick = { reload.value += 1 }, enabled = !loading.value) { Text("Refresh analytics") }
    }
}
