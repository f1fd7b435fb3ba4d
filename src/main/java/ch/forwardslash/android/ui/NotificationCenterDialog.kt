/*
 * Shows notifications from ForwardslashApi in a dialog and reloads them once a minute while the
 * dialog is shown, and again when Refresh is pressed. The dialog's state lives in remembered
 * MutableStates, which refreshNotifications changes in place. It puts new pages ahead of the known
 * items, drops duplicates by notificationKey and keeps at most 100. A 401 response calls
 * onSessionExpired and ends the load.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun NotificationCenterDialog(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
) {
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Poll for new notifications once a minute while the dialog is shown.
    LaunchedEffect(api) {
        while (true) {
            refreshNotifications(api, items, nextCursor, loading, error, onSessionExpired)
            delay(60_000)
        }
    }
    // A notification counts as unread only if neither read nor isRead is true and both readAt and
    // read_at are missing or JSON null.
    val unread = items.value.count { it.opt("read") != true && it.opt("isRead") != true && it.isNull("readAt") && it.isNull("read_at") }
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Notifications · $unread unread") },
        text = { LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error.value?.let { item { NotificationErrorMessage(it) } }
            if (items.value.isEmpty() && loading.value) item { Text("Loading notifications…") }
            else if (items.value.isEmpty()) item { Text("No tracked workflow notifications were found.") }
            items(items.value, key = ::notificationKey) { NotificationItem(it) }
        } },
        confirmButton = { TextButton(onClick = { scope.launch { refreshNotifications(api, items, nextCursor, loading, error, onSessionExpired) } }) { Text("Refresh") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } })
}

// Loads pages of new notifications (at most 20 per refresh), merging them ahead of the known ones and keeping the newest 100.
private suspend fun refreshNotifications(
    api: ForwardslashApi,
    items: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    onSessionExpired: () -> Unit,
) {
    // The poll loop and the Refresh button share this flag, so a load started while another runs
    // returns at once.
    if (loading.value) return
    loading.value = true
    error.value = null
    // since starts from the stored cursor, so each refresh asks only for items after the last page
    // seen; on the first load it is null.
    var since = nextCursor.value; var pages = 0; var more = true
    var response = withContext(Dispatchers.IO) { api.taskNotifications(since) }
    while (true) {
        // loading is reset before returning, or every later refresh would return at once.
        if (response.status == 401) { onSessionExpired(); loading.value = false; return }
        val data = response.body?.optJSONObject("data")
        if (!response.isSuccess || data == null) { error.value = response.message ?: "Notifications could not be loaded."; more = false; break }
        // A blank cursor, or the literal text "null", counts as no cursor, and then next_since is
        // tried.
        val cursor = data.optString("nextSince").takeIf { it.isNotBlank() && it != "null" } ?: data.optString("next_since").takeIf { it.isNotBlank() && it != "null" }
        // known.add returns false for a key already seen, so the filter drops both items already
        // listed and repeats within this page.
        val known = items.value.map(::notificationKey).toMutableSet(); val pageItems = parseRows(data).filter { known.add(notificationKey(it)) }
        // With 30 new items and 90 known, the 30 new ones plus the first 70 known are kept.
        items.value = (pageItems + items.value).take(100)
        // Stopping when the cursor equals since keeps a server that repeats its cursor from
        // looping forever.
        more = data.optBoolean("hasMore") && cursor != null && cursor != since
        nextCursor.value = cursor ?: nextCursor.value; since = nextCursor.value; pages++
        if (!more || pages >= 20) break
        response = withContext(Dispatchers.IO) { api.taskNotifications(nextCursor.value) }
    }
    // If the 20-page limit ends the loop early, the next refresh resumes from the stored cursor.
    if (more) error.value = "More notifications are available. Refresh to continue loading."
    loading.value = false
}

/**
 * The first of notifications, items or records that holds an array is used, and entries that
 * aren't objects are skipped. Otherwise a nested data object is searched the same way.
 */
private fun parseRows(data: JSONObject): List<JSONObject> = listOf("notifications", "items", "records").firstNotNullOfOrNull { key -> data.optJSONArray(key) }
    ?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
    ?: data.optJSONObject("data")?.let(::parseRows)
    ?: emptyList()

/**
 * Items with no id field are matched by their whole JSON text.
 */
private fun notificationKey(item: JSONObject): String = item.optString("id").ifBlank { item.optString("notificationId").ifBlank { item.optString("notification_id").ifBlank { item.toString() } } }

@Composable
private fun LazyItemScope.NotificationItem(item: JSONObject) = NotificationItemContent(listOf(item))(this, 0)

@Composable
private fun NotificationErrorMessage(message: String) = FsBanner(message, isError = true)
