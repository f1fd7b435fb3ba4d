/*
 * Renders one page block as a header plus rows of action buttons, and turns taps into changes in
 * state shared with the enclosing screen. The caller builds one PagesScreenBlockItem per block and
 * invokes it inside a column. Edit actions write a draft into one of the shared holders: editing
 * and draft, slideEditing, kindEditing, videoEditing or bookingEditing. Structural actions
 * (duplicate, hide, move, delete) are built by the command callback and only stored in
 * confirmation, not run here. Typed-slide handlers recheck at tap time that the state seen during
 * composition is still the state from api.nativePageWrites and api.nativePageWorkspace; if
 * anything moved in between, the tap does nothing.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBlock
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageKindDraft
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlide
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.PageCommand
import ch.forwardslash.android.data.legacyPageBlockEditable
import ch.forwardslash.android.data.nativePageKindConversion
import ch.forwardslash.android.data.nativePageVideoSettingsEditable
import ch.forwardslash.android.data.visibleNativePageKindSource
import ch.forwardslash.android.data.visibleNativePageSlideSnapshot

import org.json.JSONObject

/**
 * Bundles everything one block row needs: its position, the legacy block with its parsed config,
 * the optional typed slide and its snapshot, the shared edit and confirmation holders, the API
 * facades, and the command factory used for structural changes.
 */
internal class PagesScreenBlockItem(
    private val index: Int,
    private val block: NativePageBlock,
    private val config: JSONObject,
    private val typed: NativePageSlide?,
    private val editing: MutableState<String?>,
    private val draft: MutableState<String>,
    private val draftUpdatedAt: MutableState<String?>,
    private val enabled: Boolean,
    private val slideSource: MutableState<NativePageSlideSnapshot?>,
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val snapshot: NativePageDetail,
    private val slideRenderCurrent: () -> Boolean,
    private val typedSource: NativePageSlideSnapshot?,
    private val slideEditing: MutableState<NativePageSlideDraft?>,
    private val kindSource: MutableState<NativePageKindSource?>,
    private val kindEditing: MutableState<NativePageKindDraft?>,
    private val videoEditing: MutableState<NativePageVideoDraft?>,
    private val bookingEditing: MutableState<NativePageBookingDraft?>,
    private val selected: MutableState<String?>,
    private val confirmation: MutableState<PageCommand?>,
    private val command: (MutableState<String?>, String, JSONObject?, NativePageBlock, Boolean) -> PageCommand,
) {
    /**
     * Draws the block header, the edit, conversion and visibility buttons, and, for non-hero
     * blocks, a second row with move and delete buttons; the handlers are cached with remember and
     * keyed on the values they read.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The label is one-based, so index 0 shows "1.". The hidden suffix appears only when the
        // config's hidden value is the boolean true, so a string "true" does not count.
        Text(
            text = "${index + 1}. ${pageLabel(block.type)}${if (config.opt("hidden") == true) " (hidden)" else ""}",
            style = MaterialTheme.typography.titleMedium,
        )
        if (typed != null) {
            Text(text = "${typed.kind} / ${typed.layout}")
            // getJSONObject throws if the typed config has no "slots" object; a heading is shown
            // only when it is a String.
            val slideHeading = typed.config.getJSONObject("slots").opt("heading")
            val headingText = if (slideHeading is String) slideHeading else null
            if (headingText != null) {
                Text(text = headingText.take(600))
            }
        }
        // Picks the first key, in this order, whose value is a String, and only then checks that
        // it is not blank. With headline "" and name "Spring", headline is picked, fails the blank
        // check, and no heading is shown.
        val topLevelHeading = listOf("headline", "heading", "name", "message", "caption", "sub")
            .firstNotNullOfOrNull { config.opt(it) as? String }
            ?.takeIf { it.isNotBlank() }
        if (topLevelHeading != null) {
            Text(text = topLevelHeading.take(600))
        }
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The lambda copies the block's raw config string and updatedAt into the shared draft
            // holders and marks this block id as the one being edited.
            val onEdit = remember(editing, block, draft, draftUpdatedAt) {
                {
                    editing.value = block.id
                    draft.value = block.config
                    draftUpdatedAt.value = block.updatedAt
                }
            }
            // Enabled only when the screen-wide flag is on and legacyPageBlockEditable accepts
            // this block.
            TextButton(onClick = onEdit, enabled = enabled && legacyPageBlockEditable(block)) {
                Text("Edit")
            }
            // Typed actions are offered only for editable typed slides; otherwise the else branch
            // may show a read-only notice.
            if (typed != null && typed.editable) {
                val onEditSlide = remember(slideSource, api, presentation, snapshot, slideRenderCurrent, enabled, typedSource, slideEditing, typed) {
                    {
                        // Recomputes the visible snapshot at tap time from the current
                        // slideSource, actor and page original, rather than reusing what was
                        // composed.
                        val current = visibleNativePageSlideSnapshot(
                            slideSource.value,
                            api.nativePageWrites.actor(presentation),
                            api.nativePageWrites.original(presentation, snapshot.page.id),
                        )
                        // The === check opens the editor only if the exact snapshot object
                        // composed as typedSource is still the visible one. The stored original
                        // for that slide must also still equal the snapshot's original.
                        if (slideRenderCurrent() && enabled && current != null && current === typedSource &&
                            api.nativePageWrites.original(presentation, current.original.id) == current.original
                        ) {
                            slideEditing.value = NativePageSlideDraft(current, typed)
                        }
                    }
                }
                TextButton(onClick = onEditSlide, enabled = enabled) {
                    Text("Edit slide")
                }
                // Kind conversion is offered only for these three slide kinds.
                if (setOf("text", "logos", "testimonial").contains(typed.kind)) {
                    // live is the visible kind source, kept only when it matches typedSource;
                    // otherwise the read-only notice below is shown.
                    val live = visibleNativePageKindSource(
                        kindSource.value,
                        api.nativePageWrites.actor(presentation),
                        api.nativePageWrites.original(presentation, snapshot.page.id),
                    )?.takeIf { it.matches(typedSource) }
                    // Only a single row with the slide's id counts as a match.
                    val row = live?.snapshot?.rows?.singleOrNull { it.id == typed.row.id }
                    // Access and surface are captured at composition; the tap handlers compare
                    // them with fresh values, so a change between render and tap cancels the
                    // action.
                    val access = api.nativePageWrites.access(presentation)
                    val surface = api.nativePageWrites.surface(presentation)
                    if (live != null && row != null) {
                        // When the workspace already holds a parked kind draft for this row, a
                        // resume button replaces the conversion buttons.
                        val parked = api.nativePageWorkspace.parkedKind(presentation, live, row)
                        val revision = parked?.revision
                        if (parked != null) {
                            val onResumeKind = remember(kindSource, api, presentation, snapshot, slideRenderCurrent, enabled, live, slideSource, access, surface, parked, revision, row, kindEditing) {
                                {
                                    val current = visibleNativePageKindSource(
                                        kindSource.value,
                                        api.nativePageWrites.actor(presentation),
                                        api.nativePageWrites.original(presentation, snapshot.page.id),
                                    )
                                    // Resume needs the same live source by identity, a match with
                                    // the current slideSource, unchanged access and surface, and a
                                    // parked draft whose lifetime check passes.
                                    if (slideRenderCurrent() && enabled && current != null && current === live &&
                                        current.matches(slideSource.value) &&
                                        api.nativePageWrites.access(presentation) == access &&
                                        api.nativePageWrites.surface(presentation) == surface &&
                                        parked.lifetime()
                                    ) {
                                        // The revision must be non-null and unchanged, and the
                                        // workspace must still return the same parked object; a
                                        // parked draft without a revision can never be resumed
                                        // from here.
                                        if (revision != null && parked.revision == revision &&
                                            api.nativePageWorkspace.parkedKind(presentation, current, row) === parked
                                        ) {
                                            kindEditing.value = parked
                                        }
                                    }
                                }
                            }
                            TextButton(onClick = onResumeKind, enabled = enabled) {
                                Text("Resume kind change")
                            }
                        } else {
                            // Each stored row type maps to the other two types. Any other type
                            // gets an empty list, so no buttons are drawn and the read-only notice
                            // follows. A "text" row yields logostrip, then testimonials.
                            val targets = when (row.type) {
                                "logostrip" -> listOf("text", "testimonials")
                                "text" -> listOf("logostrip", "testimonials")
                                "testimonials" -> listOf("logostrip", "text")
                                else -> emptyList()
                            }
                            // Set once any conversion button is drawn; the notice below appears
                            // only if nativePageKindConversion rejected every target.
                            var rendered = false
                            for (targetKind in targets) {
                                val conversion = nativePageKindConversion(row, targetKind)
                                if (conversion != null) {
                                    // targetKind is part of the key, so each conversion button
                                    // keeps its own handler.
                                    val onConvert = remember(kindSource, api, presentation, snapshot, access, surface, row, slideRenderCurrent, enabled, live, slideSource, kindEditing, targetKind) {
                                        {
                                            val current = visibleNativePageKindSource(
                                                kindSource.value,
                                                api.nativePageWrites.actor(presentation),
                                                api.nativePageWrites.original(presentation, snapshot.page.id),
                                            )
                                            // Besides the identity and access checks, a tap is
                                            // ignored if a kind draft was parked for this row
                                            // after composition, so beginKind is never started
                                            // over an existing parked draft.
                                            if (current != null &&
                                                api.nativePageWrites.access(presentation) == access &&
                                                api.nativePageWrites.surface(presentation) == surface &&
                                                api.nativePageWorkspace.parkedKind(presentation, current, row) == null &&
                                                slideRenderCurrent() && enabled && current === live &&
                                                current.matches(slideSource.value)
                                            ) {
                                                kindEditing.value = api.nativePageWorkspace.beginKind(presentation, current, row, targetKind)
                                            }
                                        }
                                    }
                                    TextButton(onClick = onConvert, enabled = enabled) {
                                        Text("Convert to $targetKind")
                                    }
                                    rendered = true
                                }
                            }
                            if (!rendered) {
                                Text(text = "Kind conversion is read-only for this stored config; original data is preserved.")
                            }
                        }
                    } else {
                        Text(text = "Kind conversion is read-only for this stored config; original data is preserved.")
                    }
                }
                if (typed.kind == "video") {
                    // Video flags get a button only when nativePageVideoSettingsEditable accepts
                    // the stored row.
                    if (nativePageVideoSettingsEditable(typed.row)) {
                        val onEditVideo = remember(slideSource, api, presentation, snapshot, slideRenderCurrent, enabled, typedSource, videoEditing, typed) {
                            {
                                val current = visibleNativePageSlideSnapshot(
                                    slideSource.value,
                                    api.nativePageWrites.actor(presentation),
                                    api.nativePageWrites.original(presentation, snapshot.page.id),
                                )
                                // The check is the current render, enabled state and identity with
                                // typedSource; there is no comparison of originals here.
                                if (slideRenderCurrent() && enabled && current != null && current === typedSource) {
                                    videoEditing.value = api.nativePageWorkspace.beginVideo(presentation, current, typed.row)
                                }
                            }
                        }
                        TextButton(onClick = onEditVideo, enabled = enabled) {
                            Text("Video flags")
                        }
                    } else {
                        Text(text = "Video flags are read-only for this stored config. Rich/custom or unproved URL/number content is preserved.")
                    }
                }
                if (setOf("book", "event").contains(typed.kind)) {
                    val onEditBooking = remember(slideSource, slideRenderCurrent, enabled, typedSource, api, presentation, bookingEditing, typed) {
                        {
                            // Reads slideSource.value directly instead of going through
                            // visibleNativePageSlideSnapshot, then requires identity with
                            // typedSource and an unchanged stored original.
                            val current = slideSource.value
                            if (slideRenderCurrent() && enabled && current != null && current === typedSource &&
                                api.nativePageWrites.original(presentation, current.original.id) == current.original
                            ) {
                                bookingEditing.value = api.nativePageWorkspace.beginBooking(presentation, current, typed.row)
                            }
                        }
                    }
                    TextButton(onClick = onEditBooking, enabled = enabled) {
                        Text("Booking")
                    }
                }
            } else {
                // The notice appears only when the legacy edit button is also disabled for this
                // block.
                if (!legacyPageBlockEditable(block)) {
                    Text(text = "This stored v2 content is read-only. Portable document import/export preserves it.")
                }
            }
            // Hero blocks get none of the duplicate, hide, move or delete actions.
            if (block.type != "hero") {
                val onDuplicate = remember(selected, block) {
                    {
                        // Duplicate passes no body and false as the last flag; the resulting
                        // command waits in confirmation.
                        confirmation.value = command(selected, "duplicate", null, block, false)
                    }
                }
                TextButton(onClick = onDuplicate, enabled = enabled) {
                    Text("Duplicate")
                }
                val onToggleHidden = remember(config, block, selected) {
                    {
                        // Flips hidden: a boolean true becomes false, and anything else, including
                        // a missing value, becomes true. expectedUpdatedAt carries the block's
                        // current updatedAt.
                        val body = JSONObject()
                            .put("config", JSONObject().put("hidden", config.opt("hidden") != true))
                            .put("expectedUpdatedAt", block.updatedAt)
                        confirmation.value = command(selected, "update", body, block, true)
                    }
                }
                TextButton(onClick = onToggleHidden, enabled = enabled && legacyPageBlockEditable(block)) {
                    Text(if (config.opt("hidden") == true) "Show" else "Hide")
                }
            }
        }
        if (block.type != "hero") {
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Keyed on snapshot and index, so neighbour ids are recomputed when the block list
                // changes. At index 3 the body names blocks[1], so the block lands at position 2.
                val onMoveUp = remember(snapshot, index, block, selected) {
                    {
                        // Moving up places the block after the one two positions above it.
                        val value = JSONObject().put("afterBlockId", snapshot.blocks[index - 2].id).put("expectedUpdatedAt", block.updatedAt)
                        confirmation.value = command(selected, "move", value, block, true)
                    }
                }
                // The index > 1 gate keeps index - 2 in range; blocks at index 0 and 1 cannot move
                // up.
                TextButton(onClick = onMoveUp, enabled = enabled && index > 1) {
                    Text("Up")
                }
                val onMoveDown = remember(snapshot, index, block, selected) {
                    {
                        // Moving down places the block after its lower neighbour. At index 2 the
                        // body names blocks[3], so the block ends up at position 3.
                        val value = JSONObject().put("afterBlockId", snapshot.blocks[index + 1].id).put("expectedUpdatedAt", block.updatedAt)
                        confirmation.value = command(selected, "move", value, block, true)
                    }
                }
                // The gate keeps index + 1 inside snapshot.blocks, so the last block cannot move
                // down.
                TextButton(onClick = onMoveDown, enabled = enabled && index < snapshot.blocks.lastIndex) {
                    Text("Down")
                }
                val onDelete = remember(selected, block) {
                    {
                        // Delete goes through the same confirmation step as the other structural
                        // commands.
                        confirmation.value = command(selected, "delete", null, block, true)
                    }
                }
                TextButton(onClick = onDelete, enabled = enabled) {
                    Text("Delete")
                }
            }
        }
    }
}
