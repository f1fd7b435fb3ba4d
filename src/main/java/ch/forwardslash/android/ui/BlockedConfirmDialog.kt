/*
 * Renders the confirm button of the dialog for releasing a blocked page deletion. Both the enabled
 * state and the click handler ask canReleasePageDelete, passing the pending and reviewed deletion
 * JSON, an idle flag and the busy flag. When it allows the release, the click clears the deletion
 * state and the open page pane, posts a notice and bumps a reload counter. All state lives in
 * MutableState holders owned by the caller, so changes made here recompose the shared screen.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.canReleasePageDelete

internal class BlockedConfirmDialog(
    val pendingDeleteJson: MutableState<String?>,
    val canWrite: Boolean,
    val loading: MutableState<Boolean>,
    val pendingJson: MutableState<String?>,
    val documentHolds: Set<String>?,
    val busy: MutableState<Boolean>,
    val selected: MutableState<String?>,
    val detail: MutableState<NativePageDetail?>,
    val fresh: MutableState<Boolean>,
    val editing: MutableState<String?>,
    val settingsOpen: MutableState<Boolean>,
    val renameOpen: MutableState<Boolean>,
    val notice: MutableState<String?>,
    val reviewedDeleteJson: MutableState<String?>,
    val releaseDeleteOpen: MutableState<Boolean>,
    val reload: MutableState<Int>,
) {

    @Composable
    fun Content() {
        val pendingDeleteValue = pendingDeleteJson.value
        val onConfirm = remember(pendingDeleteJson, canWrite, loading, pendingJson, documentHolds, busy, selected, detail, fresh, editing, settingsOpen, renameOpen, notice) {
            {
                // The idle check is rebuilt from current state values at click time instead of
                // reusing the value from composition. A load or pending write that started after
                // the last recomposition therefore still blocks the release. documentHolds must be
                // non-null and empty, so an unknown hold set counts as not idle.
                val blockedActivityIdle = canWrite &&
                    !loading.value &&
                    pendingJson.value == null &&
                    documentHolds != null &&
                    documentHolds.isEmpty()
                if (canReleasePageDelete(pendingDeleteJson.value, reviewedDeleteJson.value, blockedActivityIdle, busy.value)) {
                    // Drops the local deletion hold and clears the selected page pane.
                    pendingDeleteJson.value = null
                    reviewedDeleteJson.value = null
                    releaseDeleteOpen.value = false
                    selected.value = null
                    detail.value = null
                    fresh.value = false
                    editing.value = null
                    settingsOpen.value = false
                    renameOpen.value = false
                    notice.value = "Local deletion hold released. The original outcome remains unconfirmed."
                    // Incrementing the counter, rather than setting a flag, gives each release a
                    // new value, so readers of reload see a change even after repeated releases.
                    reload.value = reload.value + 1
                }
            }
        }
        TextButton(
            onClick = onConfirm,
            enabled = run {
                val reviewedDeleteValue = reviewedDeleteJson.value
                val blockedActivityIdle = canWrite &&
                    !loading.value &&
                    pendingJson.value == null &&
                    documentHolds != null &&
                    documentHolds.isEmpty()
                canReleasePageDelete(pendingDeleteValue, reviewedDeleteValue, blockedActivityIdle, busy.value)
            },
            content = PagesScreenSingletons.lambda_25
        )
    }
}
