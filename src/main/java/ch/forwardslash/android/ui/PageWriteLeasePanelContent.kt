/*
 * Renders the review card for a retained Page write request, picking notices and buttons from the
 * summary's family and phase strings. Errors, the reviewed read, the read being released and a
 * release instance id all live in MutableState owned by the caller, and loading and recording go
 * back through the load and recordUnknown callbacks. A reviewed read is shown only while
 * api.nativePageWrites still reports its ticket as current. Click handlers check currency again
 * when pressed, because the values captured at composition may be out of date by then.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead
import ch.forwardslash.android.data.NativePageWriteRender
import ch.forwardslash.android.data.NativePageWriteSummary
import ch.forwardslash.android.data.nativePageSlideSourceSummary
import ch.forwardslash.android.data.parseNativePageSlideSnapshot
import ch.forwardslash.android.data.parseNativePageThemeSnapshot

import java.util.UUID

import org.json.JSONObject

/**
 * Card content describing a retained Page write request, with its review reads
 * and the actions that are allowed in the request's current phase.
 */
@Composable
internal fun ColumnScope.PageWriteLeasePanelContent(
    summary: NativePageWriteSummary,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    busy: Boolean,
    rendered: NativePageWriteRender,
    errorState: MutableState<String?>,
    reviewedState: MutableState<NativePageWorkspaceRead?>,
    releasingState: MutableState<NativePageWorkspaceRead?>,
    releaseInstanceState: MutableState<String?>,
    load: (initial: Boolean) -> Unit,
    recordUnknown: () -> Unit,
) {
    Text("Retained Page request", style = MaterialTheme.typography.titleMedium)
    // A null pageId is shown as a new import or creation, not as a missing value.
    Text(
        "${summary.family}: ${summary.phase}. Original Page: " +
            "${summary.pageId ?: "new import or creation"}.",
    )
    if (summary.family == "video-settings" && summary.phase == "acknowledged") {
        Text("Video settings were acknowledged. Two separately begun matching authorized source reads are required; the first read keeps this barrier.")
    }
    if (summary.family == "kind-conversion" && summary.phase == "acknowledged") {
        Text("Kind conversion was acknowledged. Two separately begun matching authorized full source reads are required; the first read keeps this barrier.")
    }
    Text("Presence or absence does not prove an unknown request finished. Local release does not cancel or roll back the server request.")
    // Review lines come from whatever lease is held for this presentation, so nothing is shown
    // when none is held.
    api.nativePageWrites.held(presentation)?.reviewLines?.forEach { line ->
        Text(line)
    }
    errorState.value?.let { error ->
        FsBanner(error, true)
    }
    if (busy) {
        LinearProgressIndicator()
    }
    // Recording needs both the unknown phase and a keyed summary, and the button stays disabled
    // until an actor exists for the presentation.
    if (summary.phase == "unknown" && summary.keyed) {
        TextButton(
            onClick = recordUnknown,
            enabled = !busy && api.nativePageWrites.actor(presentation) != null,
        ) {
            Text(nativePageBrowserStrings.ROOT_RECORD_UNKNOWN_WRITE_BARRIER)
        }
    }
    if (summary.phase == "captured") {
        TextButton(
            onClick = {
                // Only the lease that belongs to this summary may be marked as never sent.
                if (api.nativePageWrites.current(rendered)) {
                    api.nativePageWrites.held(presentation)
                        ?.takeIf { it.id == summary.id }
                        ?.let { lease -> api.nativePageWrites.neverSent(lease) }
                }
            },
            enabled = !busy && api.nativePageWrites.actor(presentation) != null,
        ) {
            Text(nativePageBrowserStrings.CAPTURE_DISCARD_BEFORE_RESERVATION)
        }
    }
    // load(true) is always offered, while load(false) is offered only in the acknowledged and
    // released phases.
    TextButton(onClick = { load(true) }, enabled = !busy) {
        Text("Read outcome")
    }
    if (summary.phase in setOf("acknowledged", "released")) {
        TextButton(onClick = { load(false) }, enabled = !busy) {
            Text("Verify acknowledged write")
        }
    }
    // If the ticket is no longer current or the evidence is null, read is null and the whole
    // review section, including release, is hidden.
    val read = reviewedState.value
        ?.takeIf { api.nativePageWrites.current(it.ticket) && it.evidence != null }
    if (read != null) {
        // A null result from the snapshot parser shows nothing. A missing themeId key gives null
        // through opt, which is shown as unset.
        if (summary.family == "theme" && read.page != null && read.original != null) {
            parseNativePageThemeSnapshot(
                read.page,
                presentation.workspaceId,
                read.original.id,
                read.authority.actorId,
            )?.let { snapshot ->
                val themeId = JSONObject(snapshot.page).getJSONObject("theme").opt("themeId")
                    ?.takeUnless { it == JSONObject.NULL }
                Text(
                    "Actual Page creation ${snapshot.original.createdAt}; ${snapshot.rows.size}" +
                        " ordered sections. Current theme: ${themeId ?: "unset"}.",
                )
                Text("This is current original-source review, not proof that an unknown theme request finished.")
            }
        }
        // These four families share the slide snapshot parser and its line summary.
        if (summary.family in setOf("slide", "slide-create", "video-settings", "kind-conversion") &&
            read.page != null && read.original != null
        ) {
            parseNativePageSlideSnapshot(
                read.page,
                presentation.workspaceId,
                read.original.id,
                read.authority.actorId,
            )?.let { snapshot ->
                nativePageSlideSourceSummary(snapshot).forEach { line ->
                    Text(line)
                }
            }
        }
        // Order decides which message wins. For example, a read that is both unavailable and
        // replaced shows only the not-found text.
        Text(
            when {
                read.unavailable ->
                    "The actual original Page returned not found. No completion is inferred."
                read.evidence?.replaced == true ->
                    "The ID now belongs to a different Page creation. No prior outcome is inferred."
                read.documentUnavailable ->
                    "Actual Page creation ${read.original?.createdAt} was verified. Its whole document is unavailable or exceeds the supported file format/128 KiB bound. This does not prove what happened to the request."
                read.original != null &&
                    summary.family in setOf("slide", "slide-create", "video-settings", "kind-conversion") ->
                    "Actual Page creation ${read.original.createdAt} was read. The finite section projection above is current review evidence, not proof of an unknown outcome."
                // A null document or slideTypes counts as 0 sections.
                read.original != null ->
                    "Current Page creation ${read.original.createdAt}; ${read.document?.slideTypes?.size ?: 0} document sections."
                else ->
                    "Read ${read.evidence?.pageIds?.size ?: 0} workspace Page IDs" +
                        (if (read.evidence?.partial == true) "; partial at 200" else "; complete returned register") +
                        ". No absence proof is claimed."
            },
        )
        TextButton(
            onClick = {
                // Release only while the reviewed read is still the current one on screen.
                if (api.nativePageWrites.current(rendered) &&
                    api.nativePageWrites.current(read.ticket) &&
                    reviewedState.value === read
                ) {
                    // A fresh random id is written before the read is handed over, so each
                    // accepted click has its own instance value, even when the same read is
                    // released twice.
                    releaseInstanceState.value = UUID.randomUUID().toString()
                    releasingState.value = read
                }
            },
            enabled = !busy,
        ) {
            Text("Release review barrier")
        }
    }
}
