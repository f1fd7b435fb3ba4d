/*
 * Renders a panel for moving a Portable Page document in and out as JSON: it imports, validates,
 * exports, compares against an export, and stages. All of its state lives in MutableState holders
 * supplied by the caller, so the panel keeps nothing of its own and the same values drive both
 * this UI and the helper actions. Each button hands those holders to a helper (choose,
 * validateAction, exportAction or stage). Every button is gated on idle(...) over the same api,
 * presentation, lifecycle, mounted, operation and chooser values. Staging unlocks only once
 * validation has recorded a fingerprint matching the current candidate JSON and, for an existing
 * page, once an export is held.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageDocumentFileTicket
import ch.forwardslash.android.data.NativePageOriginal
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteLease
import ch.forwardslash.android.data.NativeWorkspaceAuthority
import ch.forwardslash.android.data.PageDocumentCandidate
import ch.forwardslash.android.data.pageDocumentFingerprint
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only its constructor inputs. A null pageId means there is no existing page: the export and
 * compare buttons are hidden, and the final action stages a copy instead of replacing a draft.
 */
internal class PageDocumentsPanelContent(
    private val candidate: PageDocumentCandidate?,
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val lifecycle: LifecycleOwner,
    private val pageId: String?,
    private val original: NativePageOriginal,
    private val actor: NativeWorkspaceAuthority,
    private val enabled: Boolean,
    private val onBusyChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val detail: NativePageDetail?,
    private val operation: MutableState<String?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val mounted: MutableState<Boolean>,
    private val chooser: MutableState<NativePageDocumentFileTicket?>,
    private val exported: MutableState<PageDocumentCandidate?>,
    private val editRevision: MutableState<Long>,
    private val returnedUri: MutableState<Uri?>,
    private val chooserSession: MutableState<(() -> Boolean)?>,
    private val validated: MutableState<String?>,
    private val confirmation: MutableState<NativePageWriteLease?>,
) {
    /**
     * Declared as a ColumnScope extension member, so it must be invoked inside a Column with this
     * instance in scope, for example with(panel) { Content() }. Its children then stack vertically
     * in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Reading these holders through property delegation during composition subscribes Content
        // to them, so a change written by any helper recomposes the panel. Holders not read here,
        // such as mounted or chooser, are only passed on to idle and the helpers.
        val currentOperation by operation
        val currentError by error
        val currentNotice by notice
        val currentExported by exported
        val currentValidated by validated
        Text("Portable Page document", style = MaterialTheme.typography.titleMedium)
        Text(
            "Versions 1 and 2, up to 128 KiB. Version 2 preserves slots, custom blocks and theme data. Unsupported v2 fields remain read-only in the older editor."
        )
        // A non-null operation counts as work in progress, so the bar stays visible for as long as
        // a helper leaves a value there.
        if (currentOperation != null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        currentError?.let {
            FsBanner(message = it, isError = true)
        }
        currentNotice?.let {
            FsBanner(message = it)
        }
        // slideTypes.size is reported as the section count. The line is absent when no candidate
        // is selected.
        candidate?.let {
            Text("Selected: ${it.title}; version ${it.version}; ${it.slideTypes.size} sections.")
        }
        // Import and the compare button below share choose. The only difference between the two
        // calls is asExport: false here, true there.
        TextButton(
            onClick = {
                choose(
                    id = pageId,
                    original = original,
                    presentation = presentation,
                    actor = actor,
                    api = api,
                    lifecycle = lifecycle,
                    mounted = mounted,
                    operation = operation,
                    chooser = chooser,
                    exported = exported,
                    revision = editRevision,
                    returnedUri = returnedUri,
                    returnedSession = chooserSession,
                    asExport = false,
                )
            },
            enabled = idle(api, presentation, lifecycle, mounted, operation, chooser) && enabled,
        ) {
            Text("Import JSON")
        }
        // validateAction runs during composition and returns the click handler. It is therefore
        // rebuilt with the current candidate and pageId on each recomposition, not at click time.
        TextButton(
            onClick = validateAction(
                candidate,
                scope,
                api,
                presentation,
                lifecycle,
                mounted,
                operation,
                chooser,
                onBusyChanged,
                error,
                notice,
                editRevision,
                validated,
                pageId,
            ),
            enabled = idle(api, presentation, lifecycle, mounted, operation, chooser) && candidate != null,
        ) {
            Text("Validate")
        }
        // Export and compare apply only to an existing page.
        if (pageId != null) {
            TextButton(
                onClick = exportAction(
                    scope,
                    api,
                    presentation,
                    lifecycle,
                    mounted,
                    operation,
                    chooser,
                    onBusyChanged,
                    error,
                    notice,
                    editRevision,
                    pageId,
                    exported,
                ),
                enabled = idle(api, presentation, lifecycle, mounted, operation, chooser),
            ) {
                Text("Export JSON")
            }
            // Enabled only once exported holds a value, meaning an export has been recorded for
            // this panel's state.
            TextButton(
                onClick = {
                    choose(
                        id = pageId,
                        original = original,
                        presentation = presentation,
                        actor = actor,
                        api = api,
                        lifecycle = lifecycle,
                        mounted = mounted,
                        operation = operation,
                        chooser = chooser,
                        exported = exported,
                        revision = editRevision,
                        returnedUri = returnedUri,
                        returnedSession = chooserSession,
                        asExport = true,
                    )
                },
                enabled = idle(api, presentation, lifecycle, mounted, operation, chooser) && currentExported != null,
            ) {
                Text("Compare exact export")
            }
        }
        // The enable condition ties staging to the exact JSON that was validated: validated must
        // equal candidate.json.pageDocumentFingerprint(). For example, if candidate A is validated
        // and candidate B is then chosen, validated still holds A's fingerprint, B's fingerprint
        // differs, and the button stays off until Validate runs again. When a pageId is present,
        // an export must also be held.
        TextButton(
            onClick = {
                stage(
                    candidate,
                    enabled,
                    pageId,
                    detail,
                    api,
                    presentation,
                    lifecycle,
                    mounted,
                    operation,
                    chooser,
                    validated,
                    exported,
                    confirmation,
                )
            },
            enabled = idle(api, presentation, lifecycle, mounted, operation, chooser) &&
                enabled &&
                candidate != null &&
                currentValidated == candidate.json.pageDocumentFingerprint() &&
                (pageId == null || currentExported != null),
        ) {
            // Uses the same pageId test as the export block: an existing page is replaced,
            // otherwise a new copy is staged.
            val isReplacement = pageId != null
            Text(if (isReplacement) "Replace draft…" else "Stage copy…")
        }
    }
}
