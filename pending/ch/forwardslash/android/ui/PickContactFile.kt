package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

// Inspects the file picked by the user.
private suspend fun pickContactFile(
    uri: Uri,
    mapping: SnapshotStateMap<String, String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    filename: MutableState<String>,
    csv: MutableState<String>,
    inspectKey: MutableState<String>,
    analyzeKey: MutableState<String>,
    runKey: MutableState<String>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    stalePreview: MutableState<Boolean>,
    inspection: MutableState<JSONObject?>,
    stage: MutableState<String>,
) = inspect(
    mapping,
    loading,
    error,
    context,
    filename,
    csv,
    inspectKey,
    analyzeKey,
    runKey,
    onSessionExpired,
    api,
    stalePreview,
    inspection,
    stage,
    uri,
)
