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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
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
import ch.forwardslash.android.data.PAGE_BLOCK_TYPES
import ch.forwardslash.android.data.PAGE_NUMBER_FIELDS
import ch.forwardslash.android.data.PAGE_PRESETS
import ch.forwardslash.android.data.PageCommand
import ch.forwardslash.android.data.PageDeleteCommand
import ch.forwardslash.android.data.canStartPageDelete
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.pageArrayTemplate
import ch.forwardslash.android.data.pageCommandCanStart
import ch.forwardslash.android.data.pageConfigSet
import ch.forwardslash.android.data.pageDeleteReceiptConfirmed
import ch.forwardslash.android.data.pageDocumentScopeKey
import ch.forwardslash.android.data.pageFieldOptions
import ch.forwardslash.android.data.pageSettingsSet
import ch.forwardslash.android.data.parseNativePageSlide
import ch.forwardslash.android.data.parsePageCommand
import ch.forwardslash.android.data.parsePageDeleteCommand
import ch.forwardslash.android.data.parsePageDocumentHolds
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.safePublicPageUrl
import ch.forwardslash.android.data.sameNativePageCreation
import ch.forwardslash.android.data.visibleNativePageKindSource
import ch.forwardslash.android.data.visibleNativePageSlideSnapshot
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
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
    // The Page/Form creation dialog presents itself; closing it bumps this so the screen presents again.
    val formCreations = rememberSaveable { mutableStateOf(0) }
    val presentation = remember(api, workspaceId, selectedPageId.value, formCreations.value) {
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
    // Holds the running read's token, which is shared between `refreshPages` and
    // `pagesLifecycleEffect`.
    val loadJob = remember { mutableStateOf<String?>(null) }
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
    // The deletion hold reviewed for release. Not saveable, so after recreation it starts as null.
    val activeWrite = remember { mutableStateOf<String?>(null) }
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
    // summary for this presentation and a present actor. The workspace panels' save check uses only
    // `canStartWrite` and the holds.
    val canWrite = canStartWrite && documentHolds != null && documentHolds.isEmpty() &&
        api.nativePageWrites.summary(presentation) == null &&
        api.nativePageWrites.actor(presentation) != null
    // A workspace panel saves the write it has staged itself, so its save check leaves out the
    // summary that staging fills.
    val canSave = canStartWrite && documentHolds != null && documentHolds.isEmpty()
    // Captured again on every composition and handed to the theme, block and slide-creation
    // openers.
    val writeGuard = api.captureNativePageWriteGuard(presentation)

    // Restarted when the api, the presentation or the lifecycle owner changes. The effect scope is
    // passed in, and because the call is the lambda's last expression, `observePageWrites` must
    // return the disposal result.
    DisposableEffect(api, presentation, lifecycleOwner) {
        pagesLifecycleEffect(
            lifecycleOwner, api, presentation, loadJob, detailState, slideSnapshot, themeSnapshot, themeDraft,
            slideDraft, slideCreationDraft, kindDraft, kindSource, bookingDraft, videoDraft, pages, loaded,
            loading, writing, commandToConfirm, deleteReview, notice, refresh,
        )
    }
    // Runs again each time the write revision changes, and can clear or replace the snapshots,
    // drafts, pending JSON and selection it receives.
    LaunchedEffect(pageWriteRevision) {
        syncSideEffect(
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
        refreshPages(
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
        ) { with(DocumentsLabel(showDocumentImport)) { TextButtonContent() } }
        if (showDocumentImport.value) {
            // Keyed by `documentScopeKey`, which is derived from the selected page, so the import
            // form keeps separate saved state per page or for creation.
            documentImportHolder.SaveableStateProvider(documentScopeKey) {
                DocumentsPanelContent(
                    presentation, api, detail, canWrite, writing, selectedPageId, editingBlockId, showSettings,
                    showRename, loaded, loading, refresh,
                ).Content()
            }
        }
        if (pendingCommandJson.value != null) {
            FsBanner("A page change is unconfirmed. Its original content, revision and retry key are retained; refreshing is not proof that it was not applied.")
            // Retrying needs the parsed command. An unreadable one leaves only the error banner
            // and writes stay blocked.
            if (command != null) {
                TextButton(
                    onClick = {
                        requestFromCommand(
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
            PageFormCreationEntry(api, workspaceId, canWrite, onSessionExpired) { formCreations.value += 1 }
            pages.value?.let { list ->
                if (list.namespaceUnavailable) {
                    FsBanner("Public page addresses are temporarily unavailable.")
                }
                if (list.pages.isEmpty()) {
                    Text("There are no pages in this workspace.")
                }
                for (page in list.pages) {
                    FsCard { PageCardContent(page, selectedPageId, editingBlockId, writing) }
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
                    onClick = { copyCanonicalUrl(url, clipboardManager, loaded, notice) },
                    enabled = loaded.value && !loading.value && !writing.value,
                ) { Text("Copy address") }
            } else {
                Text("Public address unavailable")
            }
            Text("Section order and content below are an editor summary. Published motion, media and responsive layout need device review.")
            TextButton(
                onClick = { firstToolsOpen.value = !firstToolsOpen.value },
                enabled = !writing.value,
            ) { with(SubmissionsLabel(firstToolsOpen)) { TextButtonContent() } }
            if (firstToolsOpen.value) {
                // Keyed by page id, so each page's first tools panel restores its own saved state.
                firstToolsHolder.SaveableStateProvider(detail.page.id) {
                    SubmissionsPanelContent(api, detail, onSessionExpired, canWrite, writing, onOpenPage, onOpenProduct, presentation).Content()
                }
            }
            TextButton(
                onClick = { secondToolsOpen.value = !secondToolsOpen.value },
                enabled = !writing.value,
            ) { with(RecipientsLabel(secondToolsOpen)) { TextButtonContent() } }
            if (secondToolsOpen.value) {
                secondToolsHolder.SaveableStateProvider(detail.page.id) {
                    RecipientsPanelContent(api, detail, canWrite, onSessionExpired, writing, onOpenPage, onOpenProduct, presentation).Content()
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
            ) { Text(if (fourthToolsOpen.value) "Hide image upload" else "Upload page image") }
            if (fourthToolsOpen.value) {
                fourthToolsHolder.SaveableStateProvider(detail.page.id) {
                    PageAssetPanelSection(
                        api, detail, canWrite, onSessionExpired, writing, settingsOriginal, settingsDraft,
                        settingsBaseUpdatedAt, showSettings, presentation,
                    )
                }
            }
            TextButton(
                onClick = { fifthToolsOpen.value = !fifthToolsOpen.value },
                enabled = !writing.value,
            ) { Text(if (fifthToolsOpen.value) "Hide custom domain" else "Custom domain") }
            if (fifthToolsOpen.value) {
                fifthToolsHolder.SaveableStateProvider(detail.page.id) {
                    PageDomainPanelSection(api, detail, canWrite, onSessionExpired, writing, presentation, refresh)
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
                    beginThemeIfVisible(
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
                    PagesScreenBlockItem(
                        index, block, config, slide, editingBlockId, blockDraft, blockBaseUpdatedAt, canWrite,
                        slideSnapshot, api, presentation, detail, writeGuard, blockSnapshot, slideDraft, kindSource,
                        kindDraft, videoDraft, bookingDraft, selectedPageId, commandToConfirm,
                    ) { selected, action, payload, target, guarded -> pageCommand(selected, action, payload, target, guarded) }(this)
                    // A contact section is its native Form.
                    if (block.type == "contact") NativeFormEditEntry(api, presentation, block.id, canWrite, onSessionExpired) { refresh.value += 1 }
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
                    createSlideDraftIfVisible(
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
                BlockedConfirmDialog(
                    deleteHoldJson, enabled, loading, pendingCommandJson, documentHolds, writing, selectedPageId,
                    detailState, loaded, editingBlockId, showSettings, showRename, notice, activeWrite,
                    reviewingDeleteHold, refresh,
                ).Content()
            },
            dismissButton = { BlockedDismissDialog(reviewingDeleteHold, writing).Content() },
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
                CreateDialog(showCreate, selectedPageId, createTitle, createTemplate, canWrite, commandToConfirm).Content()
            },
            dismissButton = { CreateDismissDialog(showCreate, writing).Content() },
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
                { saveBlockUpdate(block, blockDraft, blockBaseUpdatedAt, selectedPageId, commandToConfirm) },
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
                { slideDraftVisible(enabled, draft, api, presentation, slideDraft) },
                { slideBaselineMatches(canSave, draft, slideSnapshot) },
                { clearSlideDraft(draft, slideDraft) },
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
                { visibleKindSource(api, presentation, draft, kindSource, slideSnapshot) },
                { kindDraftMatches(enabled, draft, api, presentation, kindDraft, kindSource, slideSnapshot) },
                { canSave && source?.snapshot?.baseline == draft.snapshot.baseline },
                { clearKindDraft(draft, kindDraft) },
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
                { visibleVideoSnapshot(api, presentation, draft, slideSnapshot) },
                { videoDraftMatches(enabled, draft, api, presentation, videoDraft, slideSnapshot) },
                { canSave && snapshot?.baseline == draft.snapshot.baseline },
                { clearVideoDraft(draft, videoDraft) },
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
                { visibleBookingSnapshot(api, presentation, draft, slideSnapshot) },
                { bookingDraftMatches(enabled, draft, api, presentation, bookingDraft, slideSnapshot) },
                { canSave && snapshot?.baseline == draft.snapshot.baseline },
                { clearBookingDraft(draft, bookingDraft) },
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
                { visibleThemeSnapshot(api, presentation, draft, themeSnapshot) },
                { themeDraftMatches(enabled, draft, api, presentation, themeDraft, themeSnapshot) },
                { canSave },
                { clearThemeDraft(draft, themeDraft) },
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
                { slideCreationDraftVisible(enabled, draft, api, presentation, slideCreationDraft) },
                { slideCreationBaselineMatches(canSave, draft, slideSnapshot) },
                { clearSlideCreationDraft(draft, slideCreationDraft) },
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
internal fun pageCommand(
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
    onSessionExpired: () -> Unit, refreshing: MutableState<Boolean>, closing: MutableState<Boolean>, pageUrl: MutableState<String?>,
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
        runPageCommand(
            api, command, presentation, writeGuard, onSessionExpired, pendingCommand, commandJson, refreshing, closing,
            pageUrl, waiting, errorText, notice, attempts, message, pending,
        )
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
    held: MutableState<String?>, pending: MutableState<Boolean>, notice: MutableState<String?>, onSessionExpired: () -> Unit,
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
        val result = withContext(Dispatchers.IO) { api.deleteNativePage(command, presentation, writeGuard) }
        setPending(pending, false)
        if (result.status == 401) onSessionExpired()
        val confirmed = pageDeleteReceiptConfirmed(result, command)
        when {
            // An unconfirmed outcome that may still have applied keeps deleteJson set, which
            // leaves the delete recorded and gives reviewDeleteHold something to act on.
            !confirmed && retainTargetCommand(result.status, result.errorCode, false) ->
                setMessage(message, result.message ?: "This deletion is unconfirmed. Review the deletion hold before another change.")
            // A refusal clears the recorded delete and shows the error, while the detail stays in
            // place.
            !confirmed -> { setDeleteJson(deleteJson, null); setMessage(message, result.message ?: "This page could not be deleted.") }
            else -> {
                // On success the recorded delete and the detail are both cleared, the hold states
                // are reset and attempts grows by one.
                setDeleteJson(deleteJson, null)
                setDetail(detailState, null)
                holdMessage.value = null; holdNotice.value = null
                holdDeleting.value = false; holdClosing.value = false
                setNotice(notice, "Page deleted.")
                setCount(attempts, readCount(attempts) + 1)
            }
        }
    }
}

/**
 * Deals with a delete recorded in deleteJson by reloading the page list, then recording the
 * signature in held and setting reviewed.
 */
private fun reviewDeleteHold(
    allowed: Boolean, scope: CoroutineScope, deleteJson: MutableState<String?>, busy: MutableState<Boolean>,
    pending: MutableState<Boolean>, held: MutableState<String?>, enabled: MutableState<Boolean>, message: MutableState<String?>, onSessionExpired: () -> Unit,
    api: ForwardslashApi, pages: MutableState<NativePages?>, reviewed: MutableState<Boolean>
) {
    val signature = readDeleteJson(deleteJson)
    // It needs a recorded delete that parsePageDeleteCommand accepts, permission, and no busy or
    // pending work; otherwise nothing changes.
    if (signature == null || parsePageDeleteCommand(signature) == null || !allowed || readBusy(busy) || readPending(pending)) return
    setHoldJson(held, null); setPending(pending, true); setEnabled(enabled, false); setMessage(message, null)
    scope.launch {
        reviewDeleteHold(api, signature, onSessionExpired, deleteJson, pages, held, reviewed, message, pending)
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
    onSessionExpired: () -> Unit, refreshing: MutableState<Boolean>, closing: MutableState<Boolean>, pageUrl: MutableState<String?>,
    waiting: MutableState<Boolean>, errorText: MutableState<String?>, attempts: MutableState<Int>
) {
    requestSave(pendingKeys, allowed, detail, api, presentation, scope, commandJson, deleteJson, busy, pending, enabled, commandState,
        message, notice, onSessionExpired, refreshing, closing, pageUrl, waiting, errorText, attempts, command)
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


/*
 * Decides whether a pending page draft is still current and clears it when done, for slide, kind,
 * video, booking, theme and slide-creation drafts, and also queues block config updates and
 * formats labels. Each match or visible check first needs the caller's active flag and the draft
 * to be the very instance held in its state, compared with ===. It then runs the snapshot through
 * the visibility helpers, using the actor and original that api.nativePageWrites gives for the
 * presentation and the draft's original id. Each clear function empties the state only when it
 * still holds that same draft, so a newer draft stored meanwhile survives.
 */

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
    updatedAtState: MutableState<String?>,
    source: MutableState<String?>,
    command: MutableState<PageCommand?>
) {
    setCommand(
        command,
        pageCommand(
            source,
            "update",
            JSONObject().put("config", JSONObject(readString(configState))).put("expectedUpdatedAt", updatedAtState.value),
            block.copy(updatedAt = requireNotNull(updatedAtState.value)),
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
    readSlideDraft(slideDraftState) === draft &&
    visibleNativePageSlideSnapshot(draft.snapshot, api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id)) != null

/**
 * A missing live snapshot turns the left side into null, so it fails unless the draft's baseline
 * is null too.
 */
private fun slideBaselineMatches(active: Boolean, draft: NativePageSlideDraft, source: MutableState<NativePageSlideSnapshot?>): Boolean =
    active && readSlideSnapshot(source)?.baseline == draft.snapshot.baseline

/**
 * The identity check means an equal but distinct draft object is left in place.
 */
private fun clearSlideDraft(draft: NativePageSlideDraft, slideDraftState: MutableState<NativePageSlideDraft?>) {
    if (readSlideDraft(slideDraftState) === draft) setSlideDraft(slideDraftState, null)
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
    readKindSource(kindState),
    api.nativePageWrites.actor(presentation),
    api.nativePageWrites.original(presentation, draft.snapshot.original.id)
)?.takeIf { it.matches(readSlideSnapshot(source)) }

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
): Boolean = active && readKindDraft(kindDraftState) === draft &&
    (visibleNativePageKindSource(
        readKindSource(kindState),
        api.nativePageWrites.actor(presentation),
        api.nativePageWrites.original(presentation, draft.snapshot.original.id)
    )?.takeIf { it.matches(readSlideSnapshot(source)) }?.snapshot?.let { snapshot ->
        snapshot.actorId == draft.snapshot.actorId &&
            sameNativePageCreation(snapshot.original, draft.snapshot.original) &&
            snapshot.rows.singleOrNull { it.id == draft.target.id }?.createdAt == draft.target.createdAt
    } == true)

/**
 * Clears the kind draft state only when it still holds this same draft instance.
 */
private fun clearKindDraft(draft: NativePageKindDraft, kindDraftState: MutableState<NativePageKindDraft?>) {
    if (readKindDraft(kindDraftState) === draft) setKindDraft(kindDraftState, null)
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
    val source = readSlideSnapshot(snapshotState)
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
    if (!active || readVideoDraft(videoDraftState) !== draft) return false
    val source = readSlideSnapshot(snapshotState)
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
    if (readVideoDraft(videoDraftState) === draft) setVideoDraft(videoDraftState, null)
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
    val source = readSlideSnapshot(snapshotState)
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
    if (!active || readBookingDraft(bookingDraftState) !== draft) return false
    val source = readSlideSnapshot(snapshotState)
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
    if (readBookingDraft(bookingDraftState) === draft) setBookingDraft(bookingDraftState, null)
}

/**
 * Reads through themeSlideSnapshot rather than slideSnapshot, and does not filter by actor.
 */
private fun visibleThemeSnapshot(api: ForwardslashApi, presentation: NativePagePresentation, draft: NativePageThemeDraft, themeSlideDraft: MutableState<NativePageSlideSnapshot?>): NativePageSlideSnapshot? = visibleNativePageSlideSnapshot(readVisibleSlideSnapshot(themeSlideDraft), api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id))

/**
 * Theme drafts check no target row, only identity, visibility, actorId and creation.
 */
private fun themeDraftMatches(active: Boolean, draft: NativePageThemeDraft, api: ForwardslashApi, presentation: NativePagePresentation, draftState: MutableState<NativePageThemeDraft?>, themeSlideDraft: MutableState<NativePageSlideSnapshot?>): Boolean {
    if (!active || readThemeDraft(draftState) !== draft) return false
    val snapshot = visibleNativePageSlideSnapshot(readVisibleSlideSnapshot(themeSlideDraft), api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id))
    return snapshot != null && snapshot.actorId == draft.snapshot.actorId && sameNativePageCreation(snapshot.original, draft.snapshot.original)
}

private fun clearThemeDraft(draft: NativePageThemeDraft, draftState: MutableState<NativePageThemeDraft?>) {
    if (readThemeDraft(draftState) === draft) setThemeDraft(draftState, null)
}

/**
 * Same gate as slideDraftVisible, applied to slide-creation drafts and their own stored snapshot.
 */
private fun slideCreationDraftVisible(active: Boolean, draft: NativePageSlideCreationDraft, api: ForwardslashApi, presentation: NativePagePresentation, draftState: MutableState<NativePageSlideCreationDraft?>): Boolean = active && readSlideCreationDraft(draftState) === draft && visibleNativePageSlideSnapshot(draft.snapshot, api.nativePageWrites.actor(presentation), api.nativePageWrites.original(presentation, draft.snapshot.original.id)) != null

/**
 * Same baseline rule as slideBaselineMatches: a missing live snapshot fails unless the draft's
 * baseline is null.
 */
private fun slideCreationBaselineMatches(active: Boolean, draft: NativePageSlideCreationDraft, source: MutableState<NativePageSlideSnapshot?>): Boolean =
    active && readSlideSnapshot(source)?.baseline == draft.snapshot.baseline

/**
 * Clears the slide-creation draft state only when it still holds this same draft instance.
 */
private fun clearSlideCreationDraft(draft: NativePageSlideCreationDraft, draftState: MutableState<NativePageSlideCreationDraft?>) {
    if (readSlideCreationDraft(draftState) === draft) setSlideCreationDraft(draftState, null)
}



/*
 * Renders a recursive editor over a page block's JSON configuration tree, built from org.json
 * objects, arrays and scalars, and turns keys into readable labels. The editor never changes the
 * tree itself. Every edit goes up through onChange(path, newValue), where path lists the object
 * keys and array indices from the root. Date picking goes up through onAdd(path). Array edits send
 * a full modified copy of the array for the array's own path. Section choices come from the blocks
 * list, are stored by block id and are shown by one-based position.
 */

// Draws the editor for one node of a page's configuration: text fields, choices, checkboxes,
// and add, remove and reorder controls for nested objects and arrays.
@Composable
private fun PageConfigNode(blockType: String, value: Any, path: List<String>, blocks: List<NativePageBlock>, enabled: Boolean, onChange: (List<String>, Any) -> Unit, onAdd: (List<String>) -> Unit, parent: JSONObject? = null) {
    // At the root the path is empty, so field is "". That is what limits the contact "Add" buttons
    // below to the top-level object.
    val field = path.lastOrNull().orEmpty()
    // Deeply nested settings are kept as they are but not shown for editing.
    if (path.size > 9) { Text("Additional settings retained"); return }
    // These keys get no editor, only a note, and a null or empty value shows nothing at all.
    if (field in setOf("asset", "assetId", "meetingTypeId", "listId", "agentId", "deletedAt", "hidden")) {
        if (value != JSONObject.NULL && value.toString().isNotEmpty()) Text(pageLabel(field) + ": current setting retained")
    } else when (value) {
        is JSONObject -> {
            if (path.isNotEmpty()) Text(pageLabel(field), style = MaterialTheme.typography.titleSmall)
            Column(Modifier.padding(start = if (path.isEmpty()) 0.dp else 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key recurses with the path extended and this object passed as parent, so a
                // child can read a sibling such as "kind".
                value.keys().asSequence().toList().forEach { key -> PageConfigNode(blockType, value.get(key), path + key, blocks, enabled, onChange, onAdd, value) }
                // For contact blocks, each missing top-level setting gets a button that writes its
                // default, and the button disappears once the key exists.
                if (blockType == "contact" && field.isEmpty()) listOf("notificationEnabled" to false, "consentText" to "", "redirectUrl" to "", "notificationRecipients" to JSONArray()).filter { !value.has(it.first) }.forEach { (key, default) ->
                    TextButton(
                        onClick = { onChange(path + key, default) },
                        enabled = enabled,
                    ) { Text("Add ${pageLabel(key)}") }
                }
                if (blockType == "contact" && value.opt("type") == "select" && !value.has("options")) TextButton(
                    onClick = { onChange(path + "options", JSONArray()) },
                    enabled = enabled,
                ) { Text("Add options") }
                if (blockType == "comparison" && value.opt("kind") == "custom" && !value.has("text")) TextButton(
                    onClick = { onChange(path + "text", "") },
                    enabled = enabled,
                ) { Text("Add text") }
            }
        }
        is JSONArray -> {
            Text(pageLabel(field), style = MaterialTheme.typography.titleSmall)
            // Index segments are stored as strings, so the third element of "items" has the path
            // ["items", "2"].
            for (index in 0 until value.length()) Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${pageLabel(field)} ${index + 1}", style = MaterialTheme.typography.labelLarge)
                PageConfigNode(blockType, value.get(index), path + index.toString(), blocks, enabled, onChange, onAdd)
                Row {
                    TextButton(
                        onClick = { onChange(path, JSONArray(value.toString()).also { it.remove(index) }) },
                        enabled = enabled,
                    ) { Text("Remove", color = MaterialTheme.colorScheme.error) }
                    if (index > 0) TextButton(
                        onClick = { onChange(path, JSONArray(value.toString()).also { copy ->
                            val previous = copy.get(index - 1)
                            copy.put(index - 1, copy.get(index))
                            copy.put(index, previous)
                        }) },
                        enabled = enabled,
                    ) { Text("Move up") }
                }
            }
            // The add button appears only when pageArrayTemplate returns a template for this block
            // and field. The template is copied through its string form so each new element is
            // separate, and the button is disabled once the length reaches pageArrayLimit.
            pageArrayTemplate(blockType, field)?.let { template ->
                TextButton(
                    onClick = { onChange(path, JSONArray((value as JSONArray).toString()).also { it.put(if (template is JSONObject) JSONObject(template.toString()) else template) }) },
                    enabled = enabled && value.length() < pageArrayLimit(blockType, field),
                ) { Text("Add ${pageLabel(field)}") }
            }
        }
        else -> when {
            // Dates are chosen through onAdd rather than typed. Clear writes JSONObject.NULL and
            // is disabled when the value is already null, and a value that formatTaskDueAt cannot
            // format shows "Unavailable".
            field in setOf("targetAt", "eventAt") -> {
                Text("${pageLabel(field)}: ${if (value == JSONObject.NULL) "Not set" else formatTaskDueAt(value.toString()) ?: "Unavailable"}")
                Row {
                    TextButton(onClick = { onAdd(path) }, enabled = enabled) { Text("Choose date") }
                    TextButton(onClick = { onChange(path, JSONObject.NULL) }, enabled = enabled && value != JSONObject.NULL) { Text("Clear") }
                }
            }
            value is Boolean -> Row { Checkbox(value, { onChange(path, it) }, enabled = enabled); Text(pageLabel(field)) }
            // Typed text is passed on as a String. isError marks any stored value that is neither
            // a Number nor null.
            field in PAGE_NUMBER_FIELDS || value is Number -> OutlinedTextField(
                if (value == JSONObject.NULL) "" else value.toString(),
                { onChange(path, it) },
                label = { Text(pageLabel(field)) },
                enabled = enabled,
                isError = value !is Number && value != JSONObject.NULL,
            )
            // A null link, footnoteCta or cta becomes a button that inserts a starter object. Any
            // other null field shows an empty text field, whose first edit replaces the null with
            // a String.
            value == JSONObject.NULL -> when (field) {
                "link", "footnoteCta" -> TextButton(onClick = { onChange(path, JSONObject("""{"label":"Learn more","href":"/"}""")) }, enabled = enabled) { Text("Add link") }
                "cta" -> TextButton(onClick = { onChange(path, JSONObject("""{"label":"Learn more","target":{"kind":"url","value":"/"}}""")) }, enabled = enabled) { Text("Add button") }
                else -> OutlinedTextField("", { onChange(path, it) }, label = { Text(pageLabel(field)) }, enabled = enabled)
            }
            value is String -> {
                // The choices for "kind" depend on the block type, and every other field asks
                // pageFieldOptions. An empty list falls through to free text.
                val options = if (field == "kind") when (blockType) {
                    "hero" -> listOf("url", "scroll", "form", "book")
                    "comparison" -> listOf("yes", "no", "custom")
                    else -> listOf("url", "email", "phone", "calendar", "block")
                } else pageFieldOptions(blockType, field)
                when {
                    options.isNotEmpty() -> PageChoice(pageLabel(field), value, options, enabled) { onChange(path, it) }
                    // A "value" directly inside a "target" object is an action destination. Its
                    // sibling "kind", read from parent, decides whether it is a section id or free
                    // text.
                    field == "value" && path.dropLast(1).lastOrNull() == "target" -> {
                        Text("Action destination", style = MaterialTheme.typography.labelLarge)
                        val actionKind = parent?.opt("kind") as? String
                        if (actionKind in setOf("scroll", "form", "book", "block")) {
                            // Form actions can target contact blocks, book actions can target
                            // calendar or event blocks, and scroll and block actions can target
                            // any non-hero block.
                            val eligible = blocks.filter { when (actionKind) { "form" -> it.type == "contact"; "book" -> it.type in setOf("calendar", "event"); else -> it.type != "hero" } }
                            val selected = eligible.firstOrNull { it.id == value }
                            // The position shown is one-based in the full blocks list, not in
                            // eligible. An empty value for form or book reads "First eligible
                            // section", and an id matching no eligible block reads "Choose a
                            // section".
                            Text(selected?.let { "${pageLabel(it.type)} \u00b7 ${blocks.indexOf(it) + 1}" } ?: if (value.isEmpty() && actionKind in setOf("form", "book")) "First eligible section" else "Choose a section")
                            // Holds whether this node's menu is open. Picking an item closes it
                            // after sending the block id.
                            var expanded by remember { mutableStateOf(false) }
                            Box {
                                TextButton(onClick = { expanded = true }, enabled = enabled) { Text("Choose section") }
                                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                    eligible.forEach { block -> DropdownMenuItem(text = { Text("${pageLabel(block.type)} - ${blocks.indexOf(block) + 1}") }, onClick = { onChange(path, block.id); expanded = false }) }
                                }
                            }
                        } else OutlinedTextField(value, { onChange(path, it) }, enabled = enabled, label = { Text("Destination") })
                    }
                    else -> OutlinedTextField(value, {
                        // An edit longer than 20,000 characters is not sent, so the field keeps
                        // its previous text.
                        if (it.length <= 20_000) onChange(path, it)
                    }, Modifier.fillMaxWidth(), label = { Text(pageLabel(field)) }, enabled = enabled, minLines = if (field in setOf("body", "bio", "html", "quote", "answer")) 3 else 1)
                }
            }
        }
    }
}

/**
 * Three keys get fixed labels. Any other key is capitalised and split wherever a lowercase letter
 * meets an uppercase one, so "notificationRecipients" becomes "Notification Recipients" and
 * "assetId" becomes "Asset Id".
 */
fun pageLabel(value: String): String = if (value == "targetAt") "Not before" else if (value == "eventAt") "Event date" else if (value == "compTarget") "Competition target" else value.replaceFirstChar { it.uppercase() }.replace(Regex("([a-z])([A-Z])"), "$1 $2")

/*
 * Written from the screen's calls: the setters its helpers write through, the dialogs' parts, the
 * block editor and the asset and domain sections.
 */
private fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }

private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun setCommandJson(state: MutableState<String?>, value: String?) { state.value = value }

private fun setDeleteJson(state: MutableState<String?>, value: String?) { state.value = value }

private fun setHoldJson(state: MutableState<String?>, value: String?) { state.value = value }

private fun setSlideId(state: MutableState<String?>, value: String?) { state.value = value }

private fun setCommand(state: MutableState<PageCommand?>, value: PageCommand?) { state.value = value }

private fun setDeleteCommand(state: MutableState<PageDeleteCommand?>, value: PageDeleteCommand?) { state.value = value }

private fun setPages(state: MutableState<NativePages?>, value: NativePages?) { state.value = value }

private fun setDetail(state: MutableState<NativePageDetail?>, value: NativePageDetail?) { state.value = value }

private fun setSlideSnapshot(state: MutableState<NativePageSlideSnapshot?>, value: NativePageSlideSnapshot?) { state.value = value }

private fun setVisibleSlideSnapshot(state: MutableState<NativePageSlideSnapshot?>, value: NativePageSlideSnapshot?) { state.value = value }

private fun setThemeDraft(state: MutableState<NativePageThemeDraft?>, value: NativePageThemeDraft?) { state.value = value }

private fun setSlideDraft(state: MutableState<NativePageSlideDraft?>, value: NativePageSlideDraft?) { state.value = value }

private fun setSlideCreationDraft(state: MutableState<NativePageSlideCreationDraft?>, value: NativePageSlideCreationDraft?) { state.value = value }

private fun setKindDraft(state: MutableState<NativePageKindDraft?>, value: NativePageKindDraft?) { state.value = value }

private fun setKindSource(state: MutableState<NativePageKindSource?>, value: NativePageKindSource?) { state.value = value }

private fun setBookingDraft(state: MutableState<NativePageBookingDraft?>, value: NativePageBookingDraft?) { state.value = value }

private fun setVideoDraft(state: MutableState<NativePageVideoDraft?>, value: NativePageVideoDraft?) { state.value = value }

// Arrays grow through their template up to this many entries.
private fun pageArrayLimit(blockType: String, field: String): Int = if (blockType == "contact" && field == "fields") 20 else 12

// A new pageId from the caller opens that page and closes the block editor and rename dialog.
private fun applyInitialPageId(
    pageId: String?,
    selected: MutableState<String?>,
    editing: MutableState<String?>,
    renameOpen: MutableState<Boolean>,
) {
    if (pageId != null && pageId != selected.value) {
        selected.value = pageId
        editing.value = null
        renameOpen.value = false
    }
}

@Composable
private fun PageCommandConfirmButton(
    pendingJson: MutableState<String?>, documentHolds: Set<String>?, deleteJson: MutableState<String?>, enabled: Boolean,
    loading: MutableState<Boolean>, writing: MutableState<Boolean>, detail: NativePageDetail?, loaded: MutableState<Boolean>,
    error: MutableState<String?>, notice: MutableState<String?>, api: ForwardslashApi, presentation: NativePagePresentation,
    scope: CoroutineScope, onSessionExpired: () -> Unit, createOpen: MutableState<Boolean>, renameOpen: MutableState<Boolean>,
    editing: MutableState<String?>, settingsOpen: MutableState<Boolean>, selected: MutableState<String?>,
    command: PageCommand, confirmation: MutableState<PageCommand?>, reload: MutableState<Int>,
) {
    TextButton(
        onClick = {
            requestSave(
                documentHolds, enabled, detail, api, presentation, scope, pendingJson, deleteJson, loading, writing, loaded,
                confirmation, error, notice, onSessionExpired, createOpen, renameOpen, editing, settingsOpen, selected,
                reload, command,
            )
        },
        enabled = enabled && !loading.value && !writing.value && pendingJson.value == null && deleteJson.value == null,
    ) { Text("Confirm") }
}

@Composable
private fun PageCommandDismissButton(confirmation: MutableState<PageCommand?>, writing: MutableState<Boolean>) {
    TextButton(onClick = { confirmation.value = null }, enabled = !writing.value) { Text("Cancel") }
}

@Composable
private fun PageCommandDialogText(command: PageCommand) {
    val title = command.payload?.let { runCatching { JSONObject(it).optString("title") }.getOrNull() }.orEmpty()
    Text(
        when (command.action) {
            "create" -> "Create the page \"$title\" as a draft?"
            "rename" -> "Save the new page title and address?"
            "settings" -> "Save these page settings?"
            "publish" -> "Publish this page at its public address?"
            "unpublish" -> "Return this page to draft?"
            "duplicate_page" -> "Duplicate this page as a new draft?"
            "add" -> "Add a ${pageLabel(command.type.orEmpty())} section?"
            "duplicate" -> "Duplicate this section?"
            "move" -> "Move this section?"
            "delete" -> "Delete this section?"
            else -> "Save this section?"
        },
    )
}

@Composable
private fun DeletePageConfirmButton(
    canWrite: Boolean, detail: NativePageDetail?, loaded: MutableState<Boolean>, deleteJson: MutableState<String?>,
    error: MutableState<String?>, api: ForwardslashApi, presentation: NativePagePresentation, writing: MutableState<Boolean>,
    notice: MutableState<String?>, scope: CoroutineScope, onSessionExpired: () -> Unit, selected: MutableState<String?>,
    detailState: MutableState<NativePageDetail?>, editing: MutableState<String?>, settingsOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>, review: PageDeleteCommand, deleteReview: MutableState<PageDeleteCommand?>,
    reviewed: MutableState<String?>, reload: MutableState<Int>,
) {
    TextButton(
        onClick = {
            deletePage(
                canWrite, detail, api, presentation, scope, loaded, deleteJson, deleteReview, error, reviewed, writing, notice,
                onSessionExpired, selected, detailState, editing, settingsOpen, renameOpen, reload, review,
            )
        },
        enabled = canWrite && !writing.value,
    ) { Text("Delete page") }
}

@Composable
private fun DeletePageDismissButton(deleteReview: MutableState<PageDeleteCommand?>, writing: MutableState<Boolean>) {
    TextButton(onClick = { deleteReview.value = null }, enabled = !writing.value) { Text("Cancel") }
}

@Composable
private fun DeletePageDialogText(review: PageDeleteCommand) {
    Text("Delete \"${review.title}\" with its sections? This cannot be undone.")
}

@Composable
private fun CreatePageDialogText(
    title: MutableState<String>,
    template: MutableState<String>,
    writing: MutableState<Boolean>,
    pendingJson: MutableState<String?>,
) {
    val enabled = !writing.value && pendingJson.value == null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(title.value, { title.value = it.take(300) }, label = { Text("Title") }, enabled = enabled, singleLine = true)
        PageChoice("Template", template.value, PAGE_PRESETS, enabled) { template.value = it }
    }
}

@Composable
private fun RenamePageConfirmButton(
    title: MutableState<String>,
    detail: NativePageDetail,
    slug: MutableState<String>,
    renameOpen: MutableState<Boolean>,
    selected: MutableState<String?>,
    canWrite: Boolean,
    confirmation: MutableState<PageCommand?>,
) {
    // Only the changed fields are sent, trimmed.
    val payload = JSONObject()
    if (title.value.trim() != detail.page.title) payload.put("title", title.value.trim())
    if (slug.value.trim() != detail.page.slug) payload.put("slug", slug.value.trim())
    TextButton(
        onClick = {
            renameOpen.value = false
            confirmation.value = pageCommand(selected, "rename", payload)
        },
        enabled = canWrite && payload.length() > 0 && title.value.isNotBlank() && slug.value.isNotBlank(),
    ) { Text("Review") }
}

@Composable
private fun RenamePageDismissButton(renameOpen: MutableState<Boolean>, writing: MutableState<Boolean>) {
    TextButton(onClick = { renameOpen.value = false }, enabled = !writing.value) { Text("Cancel") }
}

@Composable
private fun RenamePageDialogText(title: MutableState<String>, canWrite: Boolean, slug: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(title.value, { title.value = it.take(300) }, label = { Text("Title") }, enabled = canWrite, singleLine = true)
        OutlinedTextField(slug.value, { slug.value = it.take(120) }, label = { Text("Address") }, enabled = canWrite, singleLine = true)
    }
}

// Edits one classic section's config through PageConfigNode and the reference and image pickers;
// Review stages the update for confirmation.
@Composable
private fun PageBlockEditor(
    api: ForwardslashApi,
    block: NativePageBlock,
    draft: String,
    enabled: Boolean,
    blocks: List<NativePageBlock>,
    onSessionExpired: () -> Unit,
    onChange: (String) -> Unit,
    onReview: () -> Unit,
    onClose: () -> Unit,
    stale: Boolean,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onReview, enabled = enabled && draft != block.config) { Text("Review") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Edit ${pageLabel(block.type)}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (stale) FsBanner("This section changed since editing began. Close and reopen it to edit the current version.", true)
                PageConfigNode(
                    block.type, JSONObject(draft), emptyList(), blocks, enabled,
                    { path, value -> onChange(pageConfigSet(draft, path, value)) },
                    { path -> onChange(pageConfigSet(draft, path, Instant.now().truncatedTo(ChronoUnit.MINUTES).toString())) },
                )
                PageChoicesPanel(api, block, draft, enabled, onChange, onSessionExpired)
            }
        },
    )
}

@Composable
private fun PageAssetPanelSection(
    api: ForwardslashApi,
    snapshot: NativePageDetail,
    enabled: Boolean,
    onSessionExpired: () -> Unit,
    busy: MutableState<Boolean>,
    settingsBaseline: MutableState<String>,
    settingsDraft: MutableState<String>,
    settingsUpdatedAt: MutableState<String?>,
    settingsOpen: MutableState<Boolean>,
    presentation: NativePagePresentation,
) {
    // A stored image opens the settings editor with that one field replaced.
    PageAssetUpload(api, snapshot.page.id, enabled, onSessionExpired, { busy.value = it }, { field, url ->
        val settings = snapshot.settings
        if (enabled && settings != null) {
            settingsBaseline.value = settings
            settingsDraft.value = pageSettingsSet(settings, field, url)
            settingsUpdatedAt.value = snapshot.page.updatedAt
            settingsOpen.value = true
        }
    }, presentation)
}

@Composable
private fun PageDomainPanelSection(
    api: ForwardslashApi,
    snapshot: NativePageDetail,
    enabled: Boolean,
    onSessionExpired: () -> Unit,
    busy: MutableState<Boolean>,
    presentation: NativePagePresentation,
    reload: MutableState<Int>,
) {
    PageDomainPanel(
        api, snapshot.page.id, snapshot.page.status, snapshot.role, enabled, onSessionExpired,
        { busy.value = it }, { reload.value += 1 }, presentation,
    )
}
