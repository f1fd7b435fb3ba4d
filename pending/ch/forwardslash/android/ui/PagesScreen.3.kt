/*
 * Decides whether a pending page draft is still current and clears it when done, for slide, kind,
 * video, booking, theme and slide-creation drafts, and also queues block config updates and
 * formats labels. Each match or visible check first needs the caller's active flag and the draft
 * to be the very instance held in its state, compared with ===. It then runs the snapshot through
 * the visibility helpers, using the actor and original that api.nativePageWrites gives for the
 * presentation and the draft's original id. Each clear function empties the state only when it
 * still holds that same draft, so a newer draft stored meanwhile survives.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBlock
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePageKindDraft
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideCreationDraft
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.sameNativePageCreation
import ch.forwardslash.android.data.visibleNativePageKindSource
import ch.forwardslash.android.data.visibleNativePageSlideSnapshot
import org.json.JSONObject

// Helpers that save, match and clear the page drafts and their snapshots.
private fun readString(state: MutableState<String>): String = state.value

/**
 * Builds an "update" command whose payload carries the parsed config text and the expected
 * updatedAt, and gives the block copy that same timestamp. Arguments are evaluated left to right,
 * so a null expectedUpdatedAt makes requireNotNull throw before setPageCommand runs and nothing is
 * queued. Config text that is not a JSON object makes the JSONObject constructor throw
 * JSONException.
 */
private fun saveBlockUpdate(
    block: NativePageBlock,
    configState: MutableState<String>,
    updatedAtState: MutableState<String>,
    source: MutableState<*>,
    command: MutableState<PageCommand>
) {
    setPageCommand(
        command,
        pageCommand(
            source,
            "update",
            JSONObject().put("config", JSONObject(configJson(configState))).put("expectedUpdatedAt", expectedUpdatedAt(updatedAtState)),
            block.copy(updatedAt = requireNotNull(expectedUpdatedAt(updatedAtState))),
            true
        )
    )
}

/**
 * Checks the draft's own stored snapshot, not the live state, so it stays true while the draft is
 * current and its snapshot still passes the visibility filter.
 */
private fun slideDraftVisible(
    active: Boolean,
    draft: NativePageSlideDraft,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    slideDraftState: MutableState<NativePageSlideDraft?>
): Boolean = active &&
    slideDraft(slideDraftState) === draft &&
    visibleNativePageSlideSnapshot(draft.snapshot, api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id)) != null

/**
 * A missing live snapshot turns the left side into null, so it fails unless the draft's baseline
 * is null too.
 */
private fun slideBaselineMatches(active: Boolean, draft: NativePageSlideDraft, source: MutableState<NativePageSlideSnapshot?>): Boolean =
    active && slideSnapshot(source)?.baseline == draft.snapshot.baseline

/**
 * The identity check means an equal but distinct draft object is left in place.
 */
private fun clearSlideDraft(draft: NativePageSlideDraft, slideDraftState: MutableState<NativePageSlideDraft?>) {
    if (slideDraft(slideDraftState) === draft) setSlideDraft(slideDraftState, null)
}

/**
 * Returns the visible kind source only when it also matches the current slide snapshot, and
 * returns null otherwise.
 */
private fun visibleKindSource(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageKindDraft,
    kindState: MutableState<NativePageKindSource?>,
    source: MutableState<NativePageSlideSnapshot?>
): NativePageKindSource? = visibleNativePageKindSource(
    kindSource(kindState),
    api.nativePageWrites.actor(presentation),
    api.nativePageWrites.original(presentation, draft.snapshot.original.id)
)?.takeIf { it.matches(slideSnapshot(source)) }

/**
 * Beyond identity and visibility, the snapshot must have the draft's actorId and the same
 * creation, and exactly one row must carry the target id with the target's createdAt. With rows
 * [a, a] for target a, singleOrNull gives null, so the check fails whenever the target has a
 * createdAt. The trailing == true turns any null in the chain into false.
 */
private fun kindDraftMatches(
    active: Boolean,
    draft: NativePageKindDraft,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    kindDraftState: MutableState<NativePageKindDraft?>,
    kindState: MutableState<NativePageKindSource?>,
    source: MutableState<NativePageSlideSnapshot?>
): Boolean = active && kindDraft(kindDraftState) === draft &&
    (visibleNativePageKindSource(
        kindSource(kindState),
        api.nativePageWrites.actor(presentation),
        api.nativePageWrites.original(presentation, draft.snapshot.original.id)
    )?.takeIf { it.matches(slideSnapshot(source)) }?.snapshot?.let { snapshot ->
        snapshot.actorId == draft.snapshot.actorId &&
            sameNativePageCreation(snapshot.original, draft.snapshot.original) &&
            snapshot.rows.singleOrNull { it.id == draft.target.id }?.createdAt == draft.target.createdAt
    } == true)

/**
 * Clears the kind draft state only when it still holds this same draft instance.
 */
private fun clearKindDraft(draft: NativePageKindDraft, kindDraftState: MutableState<NativePageKindDraft?>) {
    if (kindDraft(kindDraftState) === draft) setKindDraft(kindDraftState, null)
}

/**
 * Reads the live slide snapshot and filters it for the video draft's actor and original, returning
 * null when it is not visible.
 */
private fun visibleVideoSnapshot(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageVideoDraft,
    snapshotState: MutableState<NativePageSlideSnapshot?>
): NativePageSlideSnapshot? {
    val source = slideSnapshot(snapshotState)
    return visibleNativePageSlideSnapshot(
        source,
        api.nativePageWrites.actor(presentation),
        api.nativePageWrites.original(presentation, draft.snapshot.original.id)
    )
}

/**
 * The early return skips the visibility lookup for inactive or replaced drafts. The rest matches
 * kindDraftMatches, except that the snapshot comes straight from the slide state and needs no
 * kind-source match.
 */
private fun videoDraftMatches(
    active: Boolean,
    draft: NativePageVideoDraft,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    videoDraftState: MutableState<NativePageVideoDraft?>,
    snapshotState: MutableState<NativePageSlideSnapshot?>
): Boolean {
    if (!active || videoDraft(videoDraftState) !== draft) return false
    val source = slideSnapshot(snapshotState)
    val snapshot = visibleNativePageSlideSnapshot(
        source,
        api.nativePageWrites.actor(presentation),
        api.nativePageWrites.original(presentation, draft.snapshot.original.id)
    )
        ?.takeIf { it.actorId == draft.snapshot.actorId && sameNativePageCreation(it.original, draft.snapshot.original) }
    // singleOrNull rejects both a missing target row and a target id that appears more than once.
    return snapshot != null && snapshot.rows.singleOrNull { it.id == draft.target.id }?.createdAt == draft.target.createdAt
}

/**
 * Clears the video draft state only when it still holds this same draft instance.
 */
private fun clearVideoDraft(draft: NativePageVideoDraft, videoDraftState: MutableState<NativePageVideoDraft?>) {
    if (videoDraft(videoDraftState) === draft) setVideoDraft(videoDraftState, null)
}

/**
 * Works the same way as visibleVideoSnapshot, but takes the original id from the booking draft.
 */
private fun visibleBookingSnapshot(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageBookingDraft,
    snapshotState: MutableState<NativePageSlideSnapshot?>
): NativePageSlideSnapshot? {
    val source = slideSnapshot(snapshotState)
    return visibleNativePageSlideSnapshot(
        source,
        api.nativePageWrites.actor(presentation),
        api.nativePageWrites.original(presentation, draft.snapshot.original.id)
    )
}

/**
 * Applies the same actor, creation and single-target-row rules as videoDraftMatches to booking
 * drafts.
 */
private fun bookingDraftMatches(
    active: Boolean,
    draft: NativePageBookingDraft,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    bookingDraftState: MutableState<NativePageBookingDraft?>,
    snapshotState: MutableState<NativePageSlideSnapshot?>
): Boolean {
    if (!active || bookingDraft(bookingDraftState) !== draft) return false
    val source = slideSnapshot(snapshotState)
    val snapshot = visibleNativePageSlideSnapshot(
        source,
        api.nativePageWrites.actor(presentation),
        api.nativePageWrites.original(presentation, draft.snapshot.original.id)
    )?.takeIf { it.actorId == draft.snapshot.actorId && sameNativePageCreation(it.original, draft.snapshot.original) }
    return snapshot != null && snapshot.rows.singleOrNull { it.id == draft.target.id }?.createdAt == draft.target.createdAt
}

/**
 * Clears the booking draft state only when it still holds this same draft instance.
 */
private fun clearBookingDraft(draft: NativePageBookingDraft, bookingDraftState: MutableState<NativePageBookingDraft?>) {
    if (bookingDraft(bookingDraftState) === draft) setBookingDraft(bookingDraftState, null)
}

/**
 * Reads through themeSlideSnapshot rather than slideSnapshot, and does not filter by actor.
 */
private fun visibleThemeSnapshot(api: ForwardslashApi, presentation: NativePagePresentation, draft: NativePageThemeDraft, themeSlideDraft: MutableState<NativePageSlideSnapshot?>): NativePageSlideSnapshot? = visibleNativePageSlideSnapshot(themeSlideSnapshot(themeSlideDraft), api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id))

/**
 * Theme drafts check no target row, only identity, visibility, actorId and creation.
 */
private fun themeDraftMatches(active: Boolean, draft: NativePageThemeDraft, api: ForwardslashApi, presentation: NativePagePresentation, draftState: MutableState<NativePageThemeDraft?>, themeSlideDraft: MutableState<NativePageSlideSnapshot?>): Boolean {
    if (!active || themeDraft(draftState) !== draft) return false
    val snapshot = visibleNativePageSlideSnapshot(themeSlideSnapshot(themeSlideDraft), api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id))
    return snapshot != null && snapshot.actorId == draft.snapshot.actorId && sameNativePageCreation(snapshot.original, draft.snapshot.original)
}

private fun clearThemeDraft(draft: NativePageThemeDraft, draftState: MutableState<NativePageThemeDraft?>) {
    if (themeDraft(draftState) === draft) setThemeDraft(draftState, null)
}

/**
 * Same gate as slideDraftVisible, applied to slide-creation drafts and their own stored snapshot.
 */
private fun slideCreationDraftVisible(active: Boolean, draft: NativePageSlideCreationDraft, api: ForwardslashApi, presentation: NativePagePresentation, draftState: MutableState<NativePageSlideCreationDraft?>): Boolean = active && slideCreationDraft(draftState) === draft && visibleNativePageSlideSnapshot(draft.snapshot, api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id)) != null

/**
 * Same baseline rule as slideBaselineMatches: a missing live snapshot fails unless the draft's
 * baseline is null.
 */
private fun slideCreationBaselineMatches(active: Boolean, draft: NativePageSlideCreationDraft, source: MutableState<NativePageSlideSnapshot?>): Boolean =
    active && slideSnapshot(source)?.baseline == draft.snapshot.baseline

/**
 * Clears the slide-creation draft state only when it still holds this same draft instance.
 */
private fun clearSlideCreationDraft(draft: NativePageSlideCreationDraft, draftState: MutableState<NativePageSlideCreationDraft?>) {
    if (slideCreationDraft(draftState) === draft) setSlideCreationDraft(draftState, null)
}

/**
 * Inserts a space at each ASCII lowercase-to-uppercase boundary, turns underscores into spaces and
 * uppercases the first character. For example, "bookingForm_v2" becomes "booking Form_v2", then
 * "booking Form v2", then "Booking Form v2". A run of capitals such as "HTMLBlock" has no such
 * boundary and stays as it is.
 */
fun pageLabel(value: String): String = value
    .replace(Regex("([a-z])([A-Z])"), "$1 $2")
    .replace('_', ' ')
    .replaceFirstChar { it.uppercase() }
