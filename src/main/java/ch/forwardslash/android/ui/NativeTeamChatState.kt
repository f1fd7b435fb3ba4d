/*
 * Adapts a NativeTeamChatWorkspace for the UI. Every read it starts (refresh, selection, retry,
 * paging, search, opening a hit) goes through workspace.start with the revision of the view being
 * acted on, and execute then runs the returned read. The change callback passed to present writes
 * the next counter value into updates. Because of this, collectors see a new value for each change
 * instead of a repeated one that StateFlow would drop as equal.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeTeamChatConversation
import ch.forwardslash.android.data.NativeTeamChatPresentation
import ch.forwardslash.android.data.NativeTeamChatRead
import ch.forwardslash.android.data.NativeTeamChatSearchHit
import ch.forwardslash.android.data.NativeTeamChatView
import ch.forwardslash.android.data.NativeTeamChatWorkspace

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class NativeTeamChatState(private val workspace: NativeTeamChatWorkspace) {
    private val sequence = AtomicLong()
    private val changes = MutableStateFlow(0L)
    val updates: StateFlow<Long> = changes

    fun present(tenant: String, expired: (() -> Boolean) -> Unit): NativeTeamChatPresentation =
        workspace.present(tenant, { changes.value = sequence.incrementAndGet() }, expired)

    fun view(presentation: NativeTeamChatPresentation): NativeTeamChatView? = workspace.projection(presentation)

    fun hide(presentation: NativeTeamChatPresentation) = workspace.hide(presentation)

    fun refresh(p: NativeTeamChatPresentation, view: NativeTeamChatView): NativeTeamChatRead? =
        workspace.start(p, view.revision)

    fun select(p: NativeTeamChatPresentation, view: NativeTeamChatView, row: NativeTeamChatConversation) =
        workspace.start(p, view.revision, selectedKey = row.id to row.type)

    fun retry(p: NativeTeamChatPresentation, view: NativeTeamChatView): NativeTeamChatRead? =
        workspace.start(p, view.revision, retry = true)

    /**
     * singleOrNull gives null when the selected id matches no rail row or more than one, and then
     * no read starts; next differs from restart only by passing next = true.
     */
    fun next(p: NativeTeamChatPresentation, view: NativeTeamChatView): NativeTeamChatRead? =
        view.rail.singleOrNull { it.id == view.selectedId }?.let {
            workspace.start(p, view.revision, selectedKey = it.id to it.type, next = true)
        }

    fun restart(p: NativeTeamChatPresentation, view: NativeTeamChatView): NativeTeamChatRead? =
        view.rail.singleOrNull { it.id == view.selectedId }?.let {
            workspace.start(p, view.revision, selectedKey = it.id to it.type)
        }

    fun execute(read: NativeTeamChatRead) = workspace.execute(read)

    /**
     * The Boolean result is returned exactly as workspace.editQuery gives it for this view's
     * revision.
     */
    fun editQuery(p: NativeTeamChatPresentation, view: NativeTeamChatView, query: String): Boolean =
        workspace.editQuery(p, view.revision, query)

    /**
     * Uses the query held by the view passed in, not a separate argument.
     */
    fun search(p: NativeTeamChatPresentation, view: NativeTeamChatView): NativeTeamChatRead? =
        workspace.start(p, view.revision, query = view.query)

    fun openHit(p: NativeTeamChatPresentation, view: NativeTeamChatView, hit: NativeTeamChatSearchHit) =
        workspace.start(p, view.revision, hit = hit)
}
