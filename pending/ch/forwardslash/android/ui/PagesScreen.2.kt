/*
 * Holds the page-editing state logic for a Compose screen: thin read and set helpers over
 * MutableState holders, a lifecycle effect that clears state on stop and reports visibility to the
 * API, and functions that start page commands, deletions, delete-hold reviews, address copies and
 * draft creation. The write flows share one pattern: check the busy, pending and enabled flags,
 * record the request as JSON in a state slot, set pending true and enabled false, capture a write
 * guard, then launch a coroutine whose result clears pending and usually the slot. The JSON slots
 * act as in-flight markers, so a save is refused while a delete is recorded, and only the matching
 * command may resume a recorded save. The draft helpers act only when the resolved snapshot is the
 * very instance the caller expected.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBlock
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageKindDraft
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideCreationDraft
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.NativePages
import ch.forwardslash.android.data.PageCommand
import ch.forwardslash.android.data.PageDeleteCommand
import ch.forwardslash.android.data.canStartPageDelete
import ch.forwardslash.android.data.pageCommandCanStart
import ch.forwardslash.android.data.parsePageCommand
import ch.forwardslash.android.data.parsePageDeleteCommand
import ch.forwardslash.android.data.safePublicPageUrl
import ch.forwardslash.android.data.visibleNativePageSlideSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * This reader and the read and set helpers below touch only state.value and add no checks, so
 * writing through them notifies Compose readers exactly as a direct assignment would.
 */
private fun readPageId(state: MutableState<String?>) = state.value

private fun readPages(state: MutableState<NativePages?>) = state.value

private fun readDetail(state: MutableState<NativePageDetail?>) = state.value

private fun readSlideSnapshot(state: MutableState<NativePageSlideSnapshot?>) =
        state.value

private fun readVisibleSlideSnapshot(state: MutableState<NativePageSlideSnapshot?>) =
        state.value

private fun readThemeDraft(state: MutableState<NativePageThemeDraft?>) = state.value

private fun readSlideDraft(state: MutableState<NativePageSlideDraft?>) = state.value

private fun readSlideCreationDraft(
    state: MutableState<NativePageSlideCreationDraft?>
) = state.value

private fun readBookingDraft(state: MutableState<NativePageBookingDraft?>) = state.value

private fun readKindDraft(state: MutableState<NativePageKindDraft?>) = state.value

private fun readKindSource(state: MutableState<NativePageKindSource?>) = state.value

private fun readVideoDraft(state: MutableState<NativePageVideoDraft?>) = state.value

private fun readEnabled(state: MutableState<Boolean>) = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPending(state: MutableState<Boolean>) = state.value

private fun setPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The counters passed to these helpers only grow: the lifecycle effect adds one on each start, and
 * successful saves and deletes add one to their attempts counter; nothing here resets them.
 */
private fun readCount(state: MutableState<Int>) = state.value

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readSlideId(state: MutableState<String?>) = state.value

private fun readMessage(state: MutableState<String?>) = state.value

private fun readNotice(state: MutableState<String?>) = state.value

private fun readCommandJson(state: MutableState<String?>) = state.value

private fun readDeleteJson(state: MutableState<String?>) = state.value

private fun readHoldJson(state: MutableState<String?>) = state.value

private fun readDeleteCommand(state: MutableState<PageDeleteCommand?>) = state.value

private fun readConfirm(state: MutableState<Boolean>) = state.value

private fun setConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCommand(state: MutableState<PageCommand?>) = state.value

private fun readOpen(state: MutableState<Boolean>) = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShareUrl(state: MutableState<String?>) = state.value

private fun readTitle(state: MutableState<String?>) = state.value

private fun setDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDirty(state: MutableState<Boolean>) = state.value

private fun readBody(state: MutableState<String?>) = state.value

private fun readFooter(state: MutableState<String?>) = state.value

private fun readError(state: MutableState<String?>) = state.value

private fun readWarning(state: MutableState<String?>) = state.value

private fun readStatus(state: MutableState<String?>) = state.value

private fun readLocked(state: MutableState<Boolean>) = state.value

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabel(state: MutableState<String?>) = state.value

private fun readHint(state: MutableState<String?>) = state.value

private fun readSummary(state: MutableState<String?>) = state.value

private fun readMenu(state: MutableState<Boolean>) = state.value

private fun setMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheet(state: MutableState<Boolean>) = state.value

private fun setSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialog(state: MutableState<Boolean>) = state.value

private fun setDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPicker(state: MutableState<Boolean>) = state.value

private fun setPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreview(state: MutableState<Boolean>) = state.value

private fun setPreview(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHelp(state: MutableState<Boolean>) = state.value

private fun setHelp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearch(state: MutableState<String?>) = state.value

// Clears all page state when the screen stops and reloads it when it starts again.
private fun DisposableEffectScope.pagesLifecycleEffect(
    owner: LifecycleOwner,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    slideId: MutableState<String?>,
    detail: MutableState<NativePageDetail?>,
    slideSnapshot: MutableState<NativePageSlideSnapshot?>,
    visibleSlideSnapshot: MutableState<NativePageSlideSnapshot?>,
    themeDraft: MutableState<NativePageThemeDraft?>,
    slideDraft: MutableState<NativePageSlideDraft?>,
    slideCreationDraft: MutableState<NativePageSlideCreationDraft?>,
    kindDraft: MutableState<NativePageKindDraft?>,
    kindSource: MutableState<NativePageKindSource?>,
    bookingDraft: MutableState<NativePageBookingDraft?>,
    videoDraft: MutableState<NativePageVideoDraft?>,
    pages: MutableState<NativePages?>,
    enabled: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    command: MutableState<PageCommand?>,
    deleteCommand: MutableState<PageDeleteCommand?>,
    notice: MutableState<String?>,
    count: MutableState<Int>
): DisposableEffectResult {
    // The observer reacts only to ON_STOP and ON_START, so other events such as ON_PAUSE or
    // ON_RESUME leave all state untouched.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // Visibility is reported as false before any state is cleared, so the API hears that
            // the screen is hidden before its drafts disappear.
            api.nativePageWrites.visibility(presentation, false)
            // Every selection, detail, snapshot, draft and page list is dropped, so after a
            // restart the screen rebuilds from nothing rather than from values that may be stale.
            setSlideId(slideId, null)
            setDetail(detail, null)
            setSlideSnapshot(slideSnapshot, null)
            setVisibleSlideSnapshot(visibleSlideSnapshot, null)
            setThemeDraft(themeDraft, null)
            setSlideDraft(slideDraft, null)
            setSlideCreationDraft(slideCreationDraft, null)
            setKindDraft(kindDraft, null)
            setKindSource(kindSource, null)
            setBookingDraft(bookingDraft, null)
            setVideoDraft(videoDraft, null)
            setPages(pages, null)
            // The flags return to enabled false, busy false and pending false; the commandJson and
            // deleteJson slots are not among the parameters here, so a recorded in-flight write
            // survives a stop.
            setEnabled(enabled, false)
            setBusy(busy, false)
            setPending(pending, false)
            setCommand(command, null)
            setDeleteCommand(deleteCommand, null)
            setNotice(notice, null)
        }
        if (event == Lifecycle.Event.ON_START) {
            api.nativePageWrites.visibility(presentation, true)
            // Each start adds one to the counter, for example 2 to 3; because addObserver replays
            // events up to the owner's current state, registering on an already started owner also
            // produces one increment.
            setCount(count, readCount(count) + 1)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Disposal removes the observer before reporting hidden, so leaving composition while started
    // still turns visibility off and no later event can turn it back on.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        api.nativePageWrites.visibility(presentation, false)
    }
}

// Guarded commands carry the block's last update time so the server can reject stale edits.
private fun pageCommand(
    pageId: MutableState<String?>,
    action: String,
    payload: JSONObject? = null,
    block: NativePageBlock? = null,
    guarded: Boolean = false,
    blockType: String? = block?.type,
): PageCommand {
    // A create command targets no existing page, so the page id is left null even when one is
    // selected.
    val targetPageId = if (action == "create") null else readPageId(pageId)
    val blockId = block?.id
    val payloadJson = payload?.toString()
    // Only a guarded call that also has a block sends expectedUpdatedAt; unguarded or block-less
    // commands carry null and so skip the staleness check.
    val expectedUpdatedAt = if (guarded && block != null) block.updatedAt else null
    // A fresh random id per call gives every built command its own requestId, even when the
    // action, page and payload repeat.
    val requestId = UUID.randomUUID().toString()
    return PageCommand(action, targetPageId, blockId, blockType, payloadJson, expectedUpdatedAt, requestId)
}

/**
 * Starts a page command write; when commandJson already records this same command, the call
 * resumes it and passes the recorded one to the API as pendingCommand.
 */
private fun requestSave(
    pendingKeys: Set<String>?, allowed: Boolean, detail: NativePageDetail?, api: ForwardslashApi,
    presentation: NativePagePresentation, scope: CoroutineScope, commandJson: MutableState<String?>,
    deleteJson: MutableState<String?>, busy: MutableState<Boolean>, pending: MutableState<Boolean>,
    enabled: MutableState<Boolean>, commandState: MutableState<PageCommand?>, message: MutableState<String?>, notice: MutableState<String?>,
    onComplete: () -> Unit, refreshing: MutableState<Boolean>, closing: MutableState<Boolean>, pageUrl: MutableState<String?>,
    waiting: MutableState<Boolean>, errorText: MutableState<String?>, attempts: MutableState<Int>,
    command: PageCommand
) {
    // pendingCommand is whatever an earlier attempt recorded in commandJson, read before any state
    // changes here.
    val pendingCommand = parsePageCommand(readCommandJson(commandJson))
    // Silent return cases: pendingKeys null or non-empty, a recorded delete, no permission, busy,
    // pending, or a recorded command that differs from this one; for example, with command A
    // recorded, a new command B is dropped without any message.
    if (pendingKeys == null || pendingKeys.isNotEmpty() || readDeleteJson(deleteJson) != null || !allowed || readBusy(busy) ||
        readPending(pending) || (readCommandJson(commandJson) != null && pendingCommand != command)
    ) return
    // The freshness check through pageCommandCanStart runs only for a new command; a resumed
    // command skips it and is sent as it was recorded.
    if (pendingCommand == null && !pageCommandCanStart(command, detail, readEnabled(enabled))) {
        setCommand(commandState, null)
        setMessage(message, "This page or section changed. Refresh and review the current version before saving.")
        return
    }
    // Recording the JSON before launching marks the command as in flight, which the check above
    // uses to block other saves until a result clears the slot.
    setCommandJson(commandJson, command.toJson())
    // Pending true and enabled false lock the controls, old messages are cleared, and the staged
    // command in commandState is dropped because it now lives in the JSON slot.
    setPending(pending, true); setEnabled(enabled, false); setMessage(message, null); setNotice(notice, null); setCommand(commandState, null)
    // The write guard is captured synchronously, before the coroutine starts, so it reflects the
    // state at the moment of the request.
    val writeGuard = api.captureNativePageWriteGuard(presentation)
    scope.launch {
        val saved = api.executeNativePageCommand(presentation, writeGuard, command, pendingCommand)
        setPending(pending, false)
        when {
            // A null result leaves commandJson set and enabled false, so only the same recorded
            // command can start again.
            saved == null -> Unit
            // An error shows the message and warning and clears the slot so that a different
            // command may start; enabled is not restored here.
            saved.error != null -> {
                setMessage(message, saved.error); setNotice(notice, saved.warning)
                setCommandJson(commandJson, null)
            }
            // Success without a returned detail only shows the warning, clears the slot and calls
            // onComplete.
            saved.detail == null -> {
                setNotice(notice, saved.warning); setCommandJson(commandJson, null)
                onComplete()
            }
            else -> {
                // Success with a detail sets refreshing and closing, shows any warning as the
                // message, clears the address, error text and waiting flag, and adds one to
                // attempts, for example 0 to 1.
                refreshing.value = true; closing.value = true
                setMessage(message, saved.warning)
                setNotice(notice, null); pageUrl.value = null; errorText.value = null
                waiting.value = false
                setCount(attempts, readCount(attempts) + 1)
                // The slot is cleared only after the other state is set, and onComplete runs last.
                setCommandJson(commandJson, null)
                onComplete()
            }
        }
    }
}

/**
 * Starts a page delete once canStartPageDelete accepts the command against the current page, the
 * enabled flag and whether a delete is already recorded.
 */
private fun deletePage(
    allowed: Boolean, detail: NativePageDetail?, api: ForwardslashApi,
    presentation: NativePagePresentation, scope: CoroutineScope, enabled: MutableState<Boolean>,
    deleteJson: MutableState<String?>, deleteCommand: MutableState<PageDeleteCommand?>, message: MutableState<String?>,
    held: MutableState<String?>, pending: MutableState<Boolean>, notice: MutableState<String?>, onComplete: () -> Unit,
    holdMessage: MutableState<String?>, detailState: MutableState<NativePageDetail?>,
    holdNotice: MutableState<String?>, holdDeleting: MutableState<Boolean>, holdClosing: MutableState<Boolean>,
    attempts: MutableState<Int>, command: PageDeleteCommand
) {
    // Unlike a refused save, a refused delete is not silent: the staged delete command is dropped
    // and a refresh message is shown.
    if (!allowed || !canStartPageDelete(command, detail?.page, readEnabled(enabled), readDeleteJson(deleteJson) != null)) {
        setDeleteCommand(deleteCommand, null); setMessage(message, "Refresh and review this page again before deleting it."); return
    }
    // Recording the delete JSON marks it in flight, which also blocks saves, and any signature
    // held from an earlier review is cleared.
    setDeleteJson(deleteJson, command.toJson()); setHoldJson(held, null); setDeleteCommand(deleteCommand, null)
    val writeGuard = api.captureNativePageWriteGuard(presentation)
    setPending(pending, true); setEnabled(enabled, false); setMessage(message, null); setNotice(notice, null)
    scope.launch {
        val result = api.deleteNativePage(presentation, writeGuard, command)
        setPending(pending, false)
        when {
            // A null result keeps deleteJson set, which leaves the delete recorded and gives
            // reviewDeleteHold something to act on.
            result == null -> Unit
            // An error clears the recorded delete and shows the error and warning, while the
            // detail stays in place.
            result.error != null -> { setDeleteJson(deleteJson, null); setMessage(message, result.error); setNotice(notice, result.warning) }
            else -> {
                // On success the recorded delete and the detail are both cleared, the hold states
                // are reset, attempts grows by one and onComplete runs last.
                setDeleteJson(deleteJson, null)
                setDetail(detailState, null)
                holdMessage.value = null; holdNotice.value = null
                holdDeleting.value = false; holdClosing.value = false
                setNotice(notice, result.warning)
                setCount(attempts, readCount(attempts) + 1)
                onComplete()
            }
        }
    }
}

/**
 * Deals with a delete recorded in deleteJson by reloading the page list, then moving the recorded
 * signature from deleteJson into held and setting reviewed.
 */
private fun reviewDeleteHold(
    allowed: Boolean, scope: CoroutineScope, deleteJson: MutableState<String?>, busy: MutableState<Boolean>,
    pending: MutableState<Boolean>, held: MutableState<String?>, enabled: MutableState<Boolean>, message: MutableState<String?>, onComplete: () -> Unit,
    api: ForwardslashApi, pages: MutableState<NativePages?>, reviewed: MutableState<Boolean>
) {
    val signature = readDeleteJson(deleteJson)
    // It needs a recorded delete that parsePageDeleteCommand accepts, permission, and no busy or
    // pending work; otherwise nothing changes.
    if (signature == null || parsePageDeleteCommand(signature) == null || !allowed || readBusy(busy) || readPending(pending)) return
    setHoldJson(held, null); setPending(pending, true); setEnabled(enabled, false); setMessage(message, null)
    scope.launch {
        val refreshed = api.getNativePages()
        setPending(pending, false)
        // If deleteJson changed during the reload, for example because another delete was
        // recorded, the reloaded pages are discarded; pending is already false at this point, but
        // enabled stays false.
        if (readDeleteJson(deleteJson) != signature) return@launch
        // The slot is cleared before held receives the same signature, so the delete moves from in
        // flight to held rather than being recorded in both.
        setDeleteJson(deleteJson, null)
        setPages(pages, refreshed)
        setHoldJson(held, signature)
        reviewed.value = true
        onComplete()
    }
}

/**
 * Forwards to requestSave with the command moved to the last argument and adds no checks of its
 * own.
 */
private fun requestFromCommand(
    command: PageCommand, pendingKeys: Set<String>?, allowed: Boolean, detail: NativePageDetail?, api: ForwardslashApi,
    presentation: NativePagePresentation, scope: CoroutineScope, commandJson: MutableState<String?>,
    deleteJson: MutableState<String?>, busy: MutableState<Boolean>, pending: MutableState<Boolean>,
    enabled: MutableState<Boolean>, commandState: MutableState<PageCommand?>, message: MutableState<String?>, notice: MutableState<String?>,
    onComplete: () -> Unit, refreshing: MutableState<Boolean>, closing: MutableState<Boolean>, pageUrl: MutableState<String?>,
    waiting: MutableState<Boolean>, errorText: MutableState<String?>, attempts: MutableState<Int>
) {
    requestSave(pendingKeys, allowed, detail, api, presentation, scope, commandJson, deleteJson, busy, pending, enabled, commandState,
        message, notice, onComplete, refreshing, closing, pageUrl, waiting, errorText, attempts, command)
}

private fun copyCanonicalUrl(url: String, clipboard: ClipboardManager, enabled: MutableState<Boolean>, notice: MutableState<String?>) {
    // The copy happens only while enabled and when safePublicPageUrl accepts the address; the url
    // exactly as given is what goes to the clipboard.
    if (!readEnabled(enabled) || safePublicPageUrl(url) == null) return
    clipboard.setText(AnnotatedString(url))
    setNotice(notice, "Canonical page address copied.")
}

/**
 * Opens a theme draft only when the resolved visible snapshot is still the exact instance the
 * caller expected and the caller still reports itself current.
 */
private fun beginThemeIfVisible(
    api: ForwardslashApi, presentation: NativePagePresentation, detail: NativePageDetail, isCurrent: () -> Boolean, allowed: Boolean,
    expected: NativePageSlideSnapshot?, visible: MutableState<NativePageSlideSnapshot?>, themeDraft: MutableState<NativePageThemeDraft?>
) {
    // The stored visible snapshot is resolved together with the actor for this presentation and
    // the original recorded for this page id.
    val current = visibleNativePageSlideSnapshot(readVisibleSlideSnapshot(visible), api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, detail.page.id))
    // current !== expected is an identity test, so an equal but newly loaded snapshot also aborts,
    // as does a false isCurrent or a missing permission.
    if (!isCurrent() || !allowed || current == null || current !== expected) return
    setThemeDraft(themeDraft, api.nativePageWorkspace.beginTheme(presentation, current))
}

/**
 * Follows the same checks as beginThemeIfVisible, but resolves the slide snapshot state instead of
 * the visible one and wraps the result in a new creation draft.
 */
private fun createSlideDraftIfVisible(
    api: ForwardslashApi, presentation: NativePagePresentation, detail: NativePageDetail, isCurrent: () -> Boolean, allowed: Boolean,
    expected: NativePageSlideSnapshot?, slide: MutableState<NativePageSlideSnapshot?>,
    draft: MutableState<NativePageSlideCreationDraft?>
) {
    val current = visibleNativePageSlideSnapshot(readSlideSnapshot(slide), api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, detail.page.id))
    // The same identity rule applies, so any replacement of the snapshot between the caller's read
    // and this call leaves the draft unset.
    if (!isCurrent() || !allowed || current == null || current !== expected) return
    setSlideCreationDraft(draft, NativePageSlideCreationDraft(current))
}
