/*
 * Renders the page editor for one workspace: a list of pages while no page is selected, and
 * otherwise the open page's status, address, tool panels, section cards and action buttons, with
 * dialogs and draft panels drawn after the main column. Nearly all state sits in remembered or
 * saveable `MutableState` holders that are passed by reference into helper functions, and those
 * helpers read and write them directly. The load effect is keyed on the selected page and the
 * `refresh` counter, so changing the selection or bumping the counter restarts it. Writes are
 * staged first: buttons fill `commandToConfirm` or `deleteReview`, a confirmation dialog hands
 * them on, and any unconfirmed change, deletion or document import saved as JSON keeps
 * `canStartWrite` or `canWrite` false until it is reviewed.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageKindDraft
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePageSlideCreationDraft
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.NativePages
import ch.forwardslash.android.data.PAGE_BLOCK_TYPES
import ch.forwardslash.android.data.PageCommand
import ch.forwardslash.android.data.PageDeleteCommand
import ch.forwardslash.android.data.pageDocumentScopeKey
import ch.forwardslash.android.data.parseNativePageSlide
import ch.forwardslash.android.data.parsePageCommand
import ch.forwardslash.android.data.parsePageDeleteCommand
import ch.forwardslash.android.data.parsePageDocumentHolds
import ch.forwardslash.android.data.visibleNativePageKindSource
import ch.forwardslash.android.data.visibleNativePageSlideSnapshot
import java.util.UUID
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * `pageId` only seeds the selection. The `LaunchedEffect` on `pageId` applies later changes. When
 * `onBack` is null, the back button clears the selection locally and returns to the list instead
 * of leaving the screen. `workspaceId` feeds both the write presentation and the page load.
 */
@Composable
fun PagesScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    pageId: String? = null,
    onBack: (() -> Unit)? = null,
    onOpenPage: (String) -> Unit = {},
    onOpenProduct: (String) -> Unit = {},
    workspaceId: String,
) {
    // Click handlers use this scope to start their coroutines, which are launched inside
    // `reviewDeleteHold`, `retryPendingCommand` and the delete confirm button.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val clipboardManager = LocalClipboardManager.current

    // Saveable, so the open page survives recreation. Null means the list view is shown. The
    // initializer runs only once, so a new `pageId` argument reaches this state only through the
    // effect on `pageId`.
    val selectedPageId = rememberSaveable { mutableStateOf(pageId) }
    // Recomputed when the api, the workspace or the selected page changes. The draft and snapshot
    // states below are keyed on the result, so whenever it yields a value unequal to the previous
    // one they start over as null.
    val presentation = remember(api, workspaceId, selectedPageId.value) {
        api.nativePageWrites.present(workspaceId)
    }
    // This revision is the key of the `LaunchedEffect` that calls `onPageWriteRevision`, so every
    // change to it reruns that handler.
    val pageWriteRevision = rememberPageWriteRevision(api)
    // The list, the detail and the load and write flags are keyed only on `api`. They therefore
    // outlive page switches, and `detail` below filters out a detail that belongs to another page.
    val pages = remember(api) { mutableStateOf<NativePages?>(null) }
    val detailState = remember(api) { mutableStateOf<NativePageDetail?>(null) }
    val slideSnapshot = remember(api, presentation) { mutableStateOf<NativePageSlideSnapshot?>(null) }
    val themeSnapshot = remember(api, presentation) { mutableStateOf<NativePageSlideSnapshot?>(null) }
    val themeDraft = remember(api, presentation) { mutableStateOf<NativePageThemeDraft?>(null) }
    val slideDraft = remember(api, presentation) { mutableStateOf<NativePageSlideDraft?>(null) }
    val slideCreationDraft = remember(api, presentation) { mutableStateOf<NativePageSlideCreationDraft?>(null) }
    val bookingDraft = remember(api, presentation) { mutableStateOf<NativePageBookingDraft?>(null) }
    val kindDraft = remember(api, presentation) { mutableStateOf<NativePageKindDraft?>(null) }
    val kindSource = remember(api, presentation) { mutableStateOf<NativePageKindSource?>(null) }
    val videoDraft = remember(api, presentation) { mutableStateOf<NativePageVideoDraft?>(null) }
    val loaded = remember(api) { mutableStateOf(false) }
    val loading = remember(api) { mutableStateOf(false) }
    val writing = remember(api) { mutableStateOf(false) }
    // Bumped to request a fresh load of the page list and the open page.
    val refresh = remember { mutableStateOf(0) }
    // Holds the running load coroutine, which is shared between `loadPageState` and
    // `observePageWrites`.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // Stored as strings so they can be saved across recreation. The pending command and the holds
    // are parsed back into typed values on each composition.
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val notice = rememberSaveable { mutableStateOf<String?>(null) }
    // Null means no page change is awaiting confirmation. While it is non-null, `canStartWrite`
    // stays false.
    val pendingCommandJson = rememberSaveable { mutableStateOf<String?>(null) }
    // Null means no deletion hold. While it is non-null, `canStartWrite` stays false and the hold
    // banner is shown.
    val deleteHoldJson = rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable: a `Job` cannot be saved, so after recreation it starts as null.
    val activeWrite = remember { mutableStateOf<Job?>(null) }
    val deleteReview = remember { mutableStateOf<PageDeleteCommand?>(null) }
    val reviewingDeleteHold = remember { mutableStateOf(false) }
    // Set by every edit button. While it is non-null, the confirmation dialog at the end of the
    // screen is shown, and the block editor and settings dialog are hidden.
    val commandToConfirm = remember { mutableStateOf<PageCommand?>(null) }
    val showCreate = rememberSaveable { mutableStateOf(false) }
    val createTitle = rememberSaveable { mutableStateOf("") }
    // New pages start from the `"blank"` template unless the create dialog changes it.
    val createTemplate = rememberSaveable { mutableStateOf("blank") }
    val showRename = rememberSaveable { mutableStateOf(false) }
    val renameTitle = rememberSaveable { mutableStateOf("") }
    val renameSlug = rememberSaveable { mutableStateOf("") }
    val editingBlockId = rememberSaveable { mutableStateOf<String?>(null) }
    // The block editor's text draft, starting as an empty JSON object.
    val blockDraft = rememberSaveable { mutableStateOf("{}") }
    // Records the block's `updatedAt` when editing began. The editor compares it with the current
    // block to detect a newer server version.
    val blockBaseUpdatedAt = rememberSaveable { mutableStateOf<String?>(null) }
    val showSettings = rememberSaveable { mutableStateOf(false) }
    // `settingsOriginal`, `settingsDraft` and `settingsBaseUpdatedAt` are filled together by the
    // Settings button. The base timestamp goes into the settings command and into the staleness
    // check.
    val settingsOriginal = rememberSaveable { mutableStateOf("{}") }
    val settingsDraft = rememberSaveable { mutableStateOf("{}") }
    val settingsBaseUpdatedAt = rememberSaveable { mutableStateOf<String?>(null) }
    // Each tool panel keeps an open flag and its own `SaveableStateHolder`. The holders are
    // provided with the page id as key, so every page keeps separate saved panel state.
    val firstToolsOpen = rememberSaveable { mutableStateOf(false) }
    val firstToolsHolder = rememberSaveableStateHolder()
    val secondToolsOpen = rememberSaveable { mutableStateOf(false) }
    val secondToolsHolder = rememberSaveableStateHolder()
    val analyticsOpen = rememberSaveable { mutableStateOf(false) }
    val fourthToolsOpen = rememberSaveable { mutableStateOf(false) }
    val fourthToolsHolder = rememberSaveableStateHolder()
    val fifthToolsOpen = rememberSaveable { mutableStateOf(false) }
    val fifthToolsHolder = rememberSaveableStateHolder()
    val showDocumentImport = rememberSaveable { mutableStateOf(false) }
    val documentImportHolder = rememberSaveableStateHolder()
    // An empty JSON object means no document import is on hold. `parsePageDocumentHolds` can yield
    // null, which the code treats as unreadable and which keeps `canWrite` false.
    val documentHoldsJson = rememberSaveable { mutableStateOf("{}") }

    // Null both when nothing is pending and when the saved JSON cannot be parsed. The banner code
    // tells these apart by checking `pendingCommandJson` first.
    val command = parsePageCommand(pendingCommandJson.value)
    // A detail left over from the previous page is hidden. For example, after switching from page
    // A to page B while `detailState` still holds A, `detail` is null, so neither the list nor the
    // detail branch renders until B loads.
    val detail = detailState.value?.takeIf { it.page.id == selectedPageId.value }
    // Page changes may only start on a loaded, idle page without an unconfirmed change or deletion.
    val canStartWrite = enabled && loaded.value && !loading.value && !writing.value &&
        pendingCommandJson.value == null && deleteHoldJson.value == null
    val documentHolds = parsePageDocumentHolds(documentHoldsJson.value)
    val documentScopeKey = pageDocumentScopeKey(selectedPageId.value)
    // On top of `canStartWrite`, general writes also need readable, empty document holds, no
    // summary for this presentation and a present actor. The theme panel's save check uses only
    // `canStartWrite` and the holds.
    val canWrite = canStartWrite && documentHolds != null && documentHolds.isEmpty() &&
        api.nativePageWrites.summary(presentation) == null &&
        api.nativePageWrites.actor(presentation) != null
    // Captured again on every composition and handed to the theme, block and slide-creation
    // openers.
    val writeGuard = api.captureNativePageWriteGuard(presentation)

    // Restarted when the api, the presentation or the lifecycle owner changes. The effect scope is
    // passed in, and because the call is the lambda's last expression, `observePageWrites` must
    // return the disposal result.
    DisposableEffect(api, presentation, lifecycleOwner) {
        observePageWrites(
            lifecycleOwner, api, presentation, loadJob, detailState, slideSnapshot, themeSnapshot, themeDraft,
            slideDraft, slideCreationDraft, kindDraft, kindSource, bookingDraft, videoDraft, pages, loaded,
            loading, writing, commandToConfirm, deleteReview, notice, refresh, this,
        )
    }
    // Runs again each time the write revision changes, and can clear or replace the snapshots,
    // drafts, pending JSON and selection it receives.
    LaunchedEffect(pageWriteRevision) {
        onPageWriteRevision(
            api, presentation, onSessionExpired, detailState, slideSnapshot, themeSnapshot, themeDraft,
            slideDraft, slideCreationDraft, kindDraft, kindSource, bookingDraft, videoDraft, pages, loaded,
            notice, commandToConfirm, deleteReview, selectedPageId, pendingCommandJson, deleteHoldJson,
        )
    }
    // Handles a new `pageId` from the caller after first composition, together with the block
    // editor and rename state.
    LaunchedEffect(pageId) {
        applyInitialPageId(pageId, selectedPageId, editingBlockId, showRename)
    }
    // Keyed on `refresh.value`, so each increment cancels the running load coroutine and starts a
    // new one. A change of page or presentation does the same.
    LaunchedEffect(api, presentation, selectedPageId.value, refresh.value) {
        loadPageState(
            api, onSessionExpired, selectedPageId, loadJob, loading, loaded, activeWrite, presentation, pages,
            error, detailState, workspaceId, slideSnapshot, themeSnapshot, kindSource, themeDraft, slideDraft,
        )
    }

    // The padding is applied after `verticalScroll`, so it lies inside the scrolling area.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Disabled while a write runs. Without `onBack`, clearing the selection returns to the
            // list and also closes the block editor and the rename dialog.
            TextButton(
                onClick = {
                    if (onBack != null) {
                        onBack()
                    } else {
                        selectedPageId.value = null
                        editingBlockId.value = null
                        showRename.value = false
                    }
                },
                enabled = !writing.value,
            ) { BackButtonLabel(onBack) }
            // Only bumps the counter. The load effect keyed on it does the actual reload.
            TextButton(
                onClick = { refresh.value += 1 },
                enabled = !loading.value && !writing.value,
            ) { Text("Refresh") }
        }
        // Uses the loaded page title when there is one. Otherwise it shows "Pages" in the list
        // view and "Page" while a selected page is still loading.
        val title = detail?.page?.title ?: if (selectedPageId.value == null) "Pages" else "Page"
        Text(title, style = MaterialTheme.typography.headlineSmall)
        if (loading.value || writing.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error.value?.let { FsBanner(it, true) }
        notice.value?.let { FsBanner(it) }
        // The callback drops every local hold and open editor, selects the page id it receives
        // when that id is non-null, and bumps `refresh`. Resetting the holds to `"{}"` makes them
        // parse as empty again.
        PageWriteLeasePanel(api, presentation) { resolvedPageId ->
            pendingCommandJson.value = null
            deleteHoldJson.value = null
            documentHoldsJson.value = "{}"
            if (resolvedPageId != null) {
                selectedPageId.value = resolvedPageId
            }
            editingBlockId.value = null
            showSettings.value = false
            showRename.value = false
            refresh.value += 1
        }
        if (deleteHoldJson.value != null) {
            // A hold that cannot be parsed still blocks writes, because only the JSON being
            // non-null is checked. That case shows the error banner instead of the review button.
            val hold = parsePageDeleteCommand(deleteHoldJson.value)
            FsBanner("A page deletion is unconfirmed. The request will not be sent again. Page changes remain paused until you review this local hold.")
            if (hold != null) {
                Text("Reviewed page: " + hold.title)
                TextButton(
                    onClick = {
                        reviewDeleteHold(
                            enabled, scope, deleteHoldJson, loading, writing, activeWrite, loaded, error,
                            onSessionExpired, api, pages, reviewingDeleteHold,
                        )
                    },
                    enabled = enabled && !loading.value && !writing.value,
                ) { Text("Review deletion") }
            } else {
                FsBanner("The saved deletion attempt could not be read. Start no further page changes in this view.", true)
            }
        }
        if (documentHolds == null) {
            FsBanner("The saved document hold could not be read. Start no further page changes in this view.", true)
        } else if (documentHolds.isNotEmpty()) {
            FsBanner("A page document import is unconfirmed. Review its captured request before making further page changes.")
            // One review button per held import. The key `"create"` clears the selection, and any
            // other key has its `"page:"` prefix removed to get the page id, so `"page:abc"` opens
            // page `"abc"` with the import section shown.
            for (holdKey in documentHolds) {
                TextButton(
                    onClick = {
                        selectedPageId.value = if (holdKey == "create") null else holdKey.removePrefix("page:")
                        showDocumentImport.value = true
                    },
                    enabled = !writing.value,
                ) { Text("Review import") }
            }
        }
        TextButton(
            onClick = { showDocumentImport.value = !showDocumentImport.value },
            enabled = !writing.value,
        ) { DocumentImportToggleLabel(showDocumentImport) }
        if (showDocumentImport.value) {
            // Keyed by `documentScopeKey`, which is derived from the selected page, so the import
            // form keeps separate saved state per page or for creation.
            documentImportHolder.SaveableStateProvider(documentScopeKey) {
                PageDocumentImportSection(
                    presentation, api, detail, canWrite, writing, selectedPageId, editingBlockId, showSettings,
                    showRename, loaded, loading, refresh,
                )
            }
        }
        if (pendingCommandJson.value != null) {
            FsBanner("A page change is unconfirmed. Its original content, revision and retry key are retained; refreshing is not proof that it was not applied.")
            // Retrying needs the parsed command. An unreadable one leaves only the error banner
            // and writes stay blocked.
            if (command != null) {
                TextButton(
                    onClick = {
                        retryPendingCommand(
                            command, documentHolds, enabled, detail, api, presentation, scope, pendingCommandJson,
                            deleteHoldJson, loading, writing, loaded, commandToConfirm, error, notice,
                            onSessionExpired, showCreate, showRename, editingBlockId, showSettings, selectedPageId,
                            refresh,
                        )
                    },
                    enabled = enabled && !loading.value && !writing.value,
                ) { Text("Review change") }
                // Shown only when the pending change targets another page, so the user can open
                // that page before reviewing.
                if (command.pageId != selectedPageId.value) {
                    TextButton(
                        onClick = { selectedPageId.value = command.pageId },
                        enabled = !loading.value && !writing.value,
                    ) { Text("Open page") }
                }
            } else {
                FsBanner("The saved request could not be read. Start no further page changes in this view.", true)
            }
        }
        if (selectedPageId.value == null) {
            Button(onClick = { showCreate.value = true }, enabled = canWrite) { Text("New page") }
            pages.value?.let { list ->
                if (list.namespaceUnavailable) {
                    FsBanner("Public page addresses are temporarily unavailable.")
                }
                if (list.pages.isEmpty()) {
                    Text("There are no pages in this workspace.")
                }
                for (page in list.pages) {
                    FsCard { PageListItem(page, selectedPageId, editingBlockId, writing) }
                }
            }
        } else if (detail != null) {
            // Capitalizes only the first character, so `"draft"` is shown as `"Draft"`.
            val status = detail.page.status.replaceFirstChar { it.uppercase() }
            Text("$status · ${detail.blocks.size} sections")
            val url = detail.page.url
            if (url != null) {
                Text(url)
                // Enabled only when the page is loaded and no load or write is running. The helper
                // also receives `loaded` and `notice`.
                TextButton(
                    onClick = { copyPageUrl(url, clipboardManager, loaded, notice) },
                    enabled = loaded.value && !loading.value && !writing.value,
                ) { Text("Copy address") }
            } else {
                Text("Public address unavailable")
            }
            Text("Section order and content below are an editor summary. Published motion, media and responsive layout need device review.")
            TextButton(
                onClick = { firstToolsOpen.value = !firstToolsOpen.value },
                enabled = !writing.value,
            ) { FirstToolsToggleLabel(firstToolsOpen) }
            if (firstToolsOpen.value) {
                // Keyed by page id, so each page's first tools panel restores its own saved state.
                firstToolsHolder.SaveableStateProvider(detail.page.id) {
                    FirstToolsPanel(api, detail, onSessionExpired, canWrite, writing, onOpenPage, onOpenProduct, presentation)
                }
            }
            TextButton(
                onClick = { secondToolsOpen.value = !secondToolsOpen.value },
                enabled = !writing.value,
            ) { SecondToolsToggleLabel(secondToolsOpen) }
            if (secondToolsOpen.value) {
                secondToolsHolder.SaveableStateProvider(detail.page.id) {
                    SecondToolsPanel(api, detail, canWrite, onSessionExpired, writing, onOpenPage, onOpenProduct, presentation)
                }
            }
            TextButton(
                onClick = { analyticsOpen.value = !analyticsOpen.value },
                enabled = !writing.value,
            ) { AnalyticsToggleLabel(analyticsOpen) }
            if (analyticsOpen.value) {
                // Not wrapped in a state holder, unlike the other tool panels.
                PageAnalyticsPanel(api, detail.page.id, onSessionExpired)
            }
            TextButton(
                onClick = { fourthToolsOpen.value = !fourthToolsOpen.value },
                enabled = !writing.value,
            ) { FourthToolsToggleLabel(fourthToolsOpen) }
            if (fourthToolsOpen.value) {
                fourthToolsHolder.SaveableStateProvider(detail.page.id) {
                    FourthToolsPanel(
                        api, detail, canWrite, onSessionExpired, writing, settingsOriginal, settingsDraft,
                        settingsBaseUpdatedAt, showSettings, presentation,
                    )
                }
            }
            TextButton(
                onClick = { fifthToolsOpen.value = !fifthToolsOpen.value },
                enabled = !writing.value,
            ) { FifthToolsToggleLabel(fifthToolsOpen) }
            if (fifthToolsOpen.value) {
                fifthToolsHolder.SaveableStateProvider(detail.page.id) {
                    FifthToolsPanel(api, detail, canWrite, onSessionExpired, writing, presentation, refresh)
                }
            }
            Row {
                // The title and slug are prefilled from the current page each time the rename
                // dialog opens.
                TextButton(
                    onClick = {
                        renameTitle.value = detail.page.title
                        renameSlug.value = detail.page.slug
                        showRename.value = true
                    },
                    enabled = canWrite,
                ) { Text("Rename") }
                TextButton(
                    onClick = {
                        val settings = detail.settings
                        if (settings != null) {
                            settingsOriginal.value = settings
                            settingsDraft.value = settings
                            settingsBaseUpdatedAt.value = detail.page.updatedAt
                            showSettings.value = true
                        }
                    },
                    enabled = canWrite && detail.settings != null,
                ) { Text("Settings") }
                TextButton(
                    onClick = {
                        val action = if (detail.page.status == "published") "unpublish" else "publish"
                        commandToConfirm.value = pageCommand(selectedPageId, action)
                    },
                    enabled = canWrite,
                ) { PublishToggleLabel(detail) }
                TextButton(
                    onClick = { commandToConfirm.value = pageCommand(selectedPageId, "duplicate_page") },
                    enabled = canWrite,
                ) { Text("Duplicate") }
            }
            // The theme snapshot is filtered through the current actor and this page's original.
            // When it yields null, the Theme button is disabled.
            val visibleThemeSnapshot = visibleNativePageSlideSnapshot(
                themeSnapshot.value,
                api.nativePageWrites.actor(presentation),
                api.nativePageWrites.original(presentation, detail.page.id),
            )
            TextButton(
                onClick = {
                    openThemeDraft(
                        api, presentation, detail, writeGuard, canWrite, visibleThemeSnapshot, themeSnapshot,
                        themeDraft,
                    )
                },
                enabled = canWrite && visibleThemeSnapshot != null,
            ) { Text("Theme") }
            // Deletion stays closed until the domain state is known, and while a custom domain is attached to a published page.
            val canDelete = detail.page.customDomainKnown &&
                (detail.page.status != "published" || detail.page.customDomain.isNullOrEmpty())
            // Each opening of the review builds a new command with a fresh random UUID, along with
            // the page's id, title and `updatedAt`. For example, a published page with a non-empty
            // `customDomain` leaves `canDelete` false.
            TextButton(
                onClick = {
                    deleteReview.value = PageDeleteCommand(
                        detail.page.id,
                        detail.page.title,
                        detail.page.updatedAt,
                        UUID.randomUUID().toString(),
                    )
                },
                enabled = canWrite && canDelete,
            ) { Text("Delete") }
            // These messages explain why Delete is disabled: an unknown domain state comes first,
            // then a published page with an attached custom domain.
            if (!detail.page.customDomainKnown) {
                Text("Refresh the page's domain state before reviewing deletion.")
            } else if (!canDelete) {
                Text("Unpublish this page before deleting it while a custom domain is attached.")
            }
            detail.blocks.forEachIndexed { index, block ->
                val config = JSONObject(block.config)
                val blockSnapshot = visibleNativePageSlideSnapshot(
                    slideSnapshot.value,
                    api.nativePageWrites.actor(presentation),
                    api.nativePageWrites.original(presentation, detail.page.id),
                )
                // The slide is the visible snapshot's row with this block's id, parsed. It is null
                // when the snapshot is hidden or has no such row.
                val slide = blockSnapshot?.rows?.firstOrNull { it.id == block.id }?.let { parseNativePageSlide(it) }
                FsCard {
                    PageBlockCard(
                        index, block, config, slide, editingBlockId, blockDraft, blockBaseUpdatedAt, canWrite,
                        slideSnapshot, api, presentation, detail, writeGuard, blockSnapshot, slideDraft, kindSource,
                        kindDraft, videoDraft, bookingDraft, selectedPageId, commandToConfirm,
                    )
                }
            }
            // Computed the same way as the per-block snapshot. When it is null, Add slide is
            // disabled.
            val creationSnapshot = visibleNativePageSlideSnapshot(
                slideSnapshot.value,
                api.nativePageWrites.actor(presentation),
                api.nativePageWrites.original(presentation, detail.page.id),
            )
            Button(
                onClick = {
                    openSlideCreationDraft(
                        api, presentation, detail, writeGuard, canWrite, creationSnapshot, slideSnapshot,
                        slideCreationDraft,
                    )
                },
                enabled = canWrite && creationSnapshot != null,
            ) { Text("Add slide") }
            // Keyed on the selected page, so the chosen type resets to `"text"` whenever another
            // page opens.
            val blockType = rememberSaveable(selectedPageId.value) { mutableStateOf("text") }
            // `"hero"` and `"blocks"` are left out of the classic section choices.
            val blockTypes = PAGE_BLOCK_TYPES.filter { it !in setOf("hero", "blocks") }
            PageChoice("Classic section type", blockType.value, blockTypes, canWrite) { blockType.value = it }
            Button(
                onClick = {
                    commandToConfirm.value = pageCommand(
                        selectedPageId,
                        "add",
                        JSONObject().put("type", blockType.value),
                        blockType = blockType.value,
                    )
                },
                enabled = canWrite,
            ) { Text("Add section") }
        }
    }

    // Dismissing is ignored while a write runs, so the dialog cannot vanish under an active
    // deletion.
    deleteReview.value?.let { review ->
        AlertDialog(
            onDismissRequest = {
                if (!writing.value) {
                    deleteReview.value = null
                }
            },
            confirmButton = {
                DeletePageConfirmButton(
                    canWrite, detail, loaded, deleteHoldJson, error, api, presentation, writing, notice, scope,
                    onSessionExpired, selectedPageId, detailState, editingBlockId, showSettings, showRename, review,
                    deleteReview, activeWrite, refresh,
                )
            },
            dismissButton = { DeletePageDismissButton(deleteReview, writing) },
            title = { Text("Delete page?") },
            text = { DeletePageDialogText(review) },
        )
    }
    // Needs both the review flag and an existing hold. If the hold is cleared elsewhere, the
    // dialog closes even though the flag is still set.
    if (reviewingDeleteHold.value && deleteHoldJson.value != null) {
        AlertDialog(
            onDismissRequest = {
                if (!writing.value) {
                    reviewingDeleteHold.value = false
                }
            },
            confirmButton = {
                DeleteHoldConfirmButton(
                    deleteHoldJson, enabled, loading, pendingCommandJson, documentHolds, writing, selectedPageId,
                    detailState, loaded, editingBlockId, showSettings, showRename, notice, activeWrite,
                    reviewingDeleteHold, refresh,
                )
            },
            dismissButton = { DeleteHoldDismissButton(reviewingDeleteHold, writing) },
            title = { Text("Review deletion hold") },
            text = { Text("The earlier deletion may already have been applied.") },
        )
    }
    // Confirming here only stages a create command in `commandToConfirm`. It does not send
    // anything directly.
    if (showCreate.value) {
        AlertDialog(
            onDismissRequest = {
                if (!writing.value) {
                    showCreate.value = false
                }
            },
            confirmButton = {
                CreatePageConfirmButton(showCreate, selectedPageId, createTitle, createTemplate, canWrite, commandToConfirm)
            },
            dismissButton = { CreatePageDismissButton(showCreate, writing) },
            title = { Text("New page") },
            text = { CreatePageDialogText(createTitle, createTemplate, writing, pendingCommandJson) },
        )
    }
    // Drawn only while the page detail is present, so switching pages hides the dialog without
    // clearing its saved flag.
    if (showRename.value && detail != null) {
        AlertDialog(
            onDismissRequest = {
                if (!writing.value) {
                    showRename.value = false
                }
            },
            confirmButton = {
                RenamePageConfirmButton(renameTitle, detail, renameSlug, showRename, selectedPageId, canWrite, commandToConfirm)
            },
            dismissButton = { RenamePageDismissButton(showRename, writing) },
            title = { Text("Rename page") },
            text = { RenamePageDialogText(renameTitle, canWrite, renameSlug) },
        )
    }
    // The block editor is hidden while a command awaits confirmation. `editingBlockId` is kept, so
    // the editor reappears if that dialog is dismissed.
    val editingId = editingBlockId.value?.takeIf { commandToConfirm.value == null }
    if (editingId != null) {
        val block = detail?.blocks?.firstOrNull { it.id == editingId }
        if (block != null) {
            // When the block's `updatedAt` no longer matches the value captured at editing start,
            // saving is disabled and the stale flag is passed. The block came from `detail`, so
            // `detail` is non-null here.
            val current = blockBaseUpdatedAt.value == block.updatedAt
            PageBlockEditor(
                api,
                block,
                blockDraft.value,
                canWrite && current,
                detail!!.blocks,
                onSessionExpired,
                { blockDraft.value = it },
                { reviewBlockEdit(block, blockDraft, blockBaseUpdatedAt, selectedPageId, commandToConfirm) },
                { editingBlockId.value = null },
                !current,
            )
        }
    }
    slideDraft.value?.let { draft ->
        key(draft.instance) {
            NativePageSlideEditor(
                api,
                presentation,
                draft,
                { saveSlideDraft(enabled, draft, api, presentation, slideDraft) },
                { canSaveSlideDraft(canWrite, draft, slideSnapshot) },
                { closeSlideDraft(draft, slideDraft) },
                {
                    // The reload callback marks the page as not loaded, which makes
                    // `canStartWrite` false until the new load finishes, and then bumps `refresh`.
                    loaded.value = false
                    refresh.value += 1
                },
            )
        }
    }
    kindDraft.value?.let { draft ->
        val visibleSource = visibleNativePageKindSource(
            kindSource.value,
            api.nativePageWrites.actor(presentation),
            api.nativePageWrites.original(presentation, draft.snapshot.original.id),
        )
        // The source is kept only when it is visible to the current actor and matches the current
        // slide snapshot. Saving is then allowed only when its baseline equals the draft's.
        val source = if (visibleSource != null && visibleSource.matches(slideSnapshot.value)) visibleSource else null
        key(draft.id) {
            NativePageKindConversionPanel(
                api,
                presentation,
                draft,
                { currentKindSource(api, presentation, draft, kindSource, slideSnapshot) },
                { saveKindConversion(enabled, draft, api, presentation, kindDraft, kindSource, slideSnapshot) },
                { canWrite && source?.snapshot?.baseline == draft.snapshot.baseline },
                { closeKindDraft(draft, kindDraft) },
                {
                    loaded.value = false
                    refresh.value += 1
                },
            )
        }
    }
    videoDraft.value?.let { draft ->
        val snapshot = visibleNativePageSlideSnapshot(
            slideSnapshot.value,
            api.nativePageWrites.actor(presentation),
            api.nativePageWrites.original(presentation, draft.snapshot.original.id),
        )
        key(draft.id) {
            NativePageVideoSettingsPanel(
                api,
                presentation,
                draft,
                { currentVideoSnapshot(api, presentation, draft, slideSnapshot) },
                { saveVideoSettings(enabled, draft, api, presentation, videoDraft, slideSnapshot) },
                { canWrite && snapshot?.baseline == draft.snapshot.baseline },
                { closeVideoDraft(draft, videoDraft) },
                {
                    loaded.value = false
                    refresh.value += 1
                },
            )
        }
    }
    bookingDraft.value?.let { draft ->
        val snapshot = visibleNativePageSlideSnapshot(
            slideSnapshot.value,
            api.nativePageWrites.actor(presentation),
            api.nativePageWrites.original(presentation, draft.snapshot.original.id),
        )
        key(draft.id) {
            NativePageBookingSettingsPanel(
                api,
                presentation,
                draft,
                { currentBookingSnapshot(api, presentation, draft, slideSnapshot) },
                { saveBookingSettings(enabled, draft, api, presentation, bookingDraft, slideSnapshot) },
                { canWrite && snapshot?.baseline == draft.snapshot.baseline },
                { closeBookingDraft(draft, bookingDraft) },
                {
                    loaded.value = false
                    refresh.value += 1
                },
            )
        }
    }
    themeDraft.value?.let { draft ->
        key(draft.id) {
            NativePageThemePanel(
                api,
                presentation,
                draft,
                { currentThemeSnapshot(api, presentation, draft, themeSnapshot) },
                { saveTheme(enabled, draft, api, presentation, themeDraft, themeSnapshot) },
                { canStartWrite && documentHolds != null && documentHolds.isEmpty() },
                { closeThemeDraft(draft, themeDraft) },
                {
                    loaded.value = false
                    refresh.value += 1
                },
            )
        }
    }
    slideCreationDraft.value?.let { draft ->
        key(draft.instance) {
            NativePageSlideCreationPanel(
                api,
                presentation,
                draft,
                { saveSlideCreation(enabled, draft, api, presentation, slideCreationDraft) },
                { canSaveSlideCreation(canWrite, draft, slideSnapshot) },
                { closeSlideCreationDraft(draft, slideCreationDraft) },
                {
                    loaded.value = false
                    refresh.value += 1
                },
            )
        }
    }
    if (showSettings.value && commandToConfirm.value == null && detail != null) {
        // Edits are enabled only while the page's `updatedAt` equals the value captured when
        // Settings was opened. Otherwise the dialog is flagged as stale.
        val current = settingsBaseUpdatedAt.value == detail.page.updatedAt
        PageSettingsDialog(
            settingsOriginal.value,
            settingsDraft.value,
            detail.role,
            canWrite && current,
            !current,
            { settingsDraft.value = it },
            { patch ->
                commandToConfirm.value = PageCommand(
                    "settings",
                    selectedPageId.value,
                    null,
                    null,
                    patch.toString(),
                    settingsBaseUpdatedAt.value,
                    UUID.randomUUID().toString(),
                )
            },
            { showSettings.value = false },
        )
    }
    // All staged changes pass through this dialog. Dismissing is blocked while a write runs, and
    // confirming hands the command, the holds and the UI state to `PageCommandConfirmButton`.
    commandToConfirm.value?.let { pending ->
        AlertDialog(
            onDismissRequest = {
                if (!writing.value) {
                    commandToConfirm.value = null
                }
            },
            confirmButton = {
                PageCommandConfirmButton(
                    pendingCommandJson, documentHolds, deleteHoldJson, enabled, loading, writing, detail, loaded,
                    error, notice, api, presentation, scope, onSessionExpired, showCreate, showRename,
                    editingBlockId, showSettings, selectedPageId, pending, commandToConfirm, refresh,
                )
            },
            dismissButton = { PageCommandDismissButton(commandToConfirm, writing) },
            title = { Text("Confirm change") },
            text = { PageCommandDialogText(pending) },
        )
    }
}
