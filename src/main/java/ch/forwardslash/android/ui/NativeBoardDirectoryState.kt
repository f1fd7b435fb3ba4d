/*
 * Tracks a paged board directory listing and decides whether each asynchronous read result may
 * still be applied. begin returns a NativeBoardDirectoryRead stamped with the current generation,
 * access and archive flag. membership and apply check that stamp through current, and drop results
 * once hide, a newer begin or a denial has moved the counters.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeBoardDirectoryRow
import ch.forwardslash.android.data.parseNativeBoardDirectory
import ch.forwardslash.android.data.savedViewMemberId

internal class NativeBoardDirectoryState {
    var rows by mutableStateOf(emptyList<NativeBoardDirectoryRow>())
        private set
    var next by mutableStateOf<String?>(null)
        private set
    var includeArchived by mutableStateOf(false)
        private set
    var visible by mutableStateOf(false)
    var generation by mutableStateOf(0L)
    var access by mutableStateOf(0L)
        private set
    var loading by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    private var projectionActor: String? = null

    fun current(read: NativeBoardDirectoryRead): Boolean =
        visible &&
            generation == read.generation &&
            access == read.access &&
            includeArchived == read.includeArchived

    fun canOpen(row: NativeBoardDirectoryRow, stamp: Long, originalAccess: Long): Boolean =
        visible && fresh && !loading &&
            generation == stamp && access == originalAccess && rows.any { it == row }

    fun begin(archived: Boolean, cursor: String?): NativeBoardDirectoryRead? {
        // Precedence makes this !visible || (loading && cursor != null), so a first-page read may
        // start over one in flight and the generation bump below makes the older result fail
        // current, while a follow-up page must wait.
        if (!visible || loading && cursor != null) return null
        // A cursor page must continue the last applied page with the same filter; after a page
        // returned next "c2", a cursor of "c2" passes but "c1" returns null.
        if (cursor != null && (!fresh || next != cursor || includeArchived != archived)) return null
        generation++
        if (cursor == null) { rows = emptyList(); next = null }
        includeArchived = archived
        loading = true
        fresh = false
        error = null
        return NativeBoardDirectoryRead(generation, access, archived, cursor)
    }

    /**
     * Bumping access makes every outstanding read fail current, so its result is ignored.
     */
    private fun denied() {
        access++
        rows = emptyList()
        next = null
        fresh = false
    }

    fun membership(read: NativeBoardDirectoryRead, response: ApiResponse, workspaceId: String): Boolean {
        if (!current(read)) return false
        val actor = savedViewMemberId(response, workspaceId)
        if (response.status in setOf(401, 403, 404) || (response.isSuccess && actor == null)) denied()
        // A different member than the one the rows were read for drops the listed rows.
        else if (actor != null && projectionActor != null && actor != projectionActor) denied()
        if (actor != null) projectionActor = actor
        // After a denial access has moved, so this returns false even though projectionActor was
        // updated.
        return actor != null && current(read)
    }

    fun apply(read: NativeBoardDirectoryRead, response: ApiResponse, workspaceId: String): Boolean {
        if (!current(read)) return false
        if (response.status in setOf(401, 403)) { denied(); return false }
        val page = parseNativeBoardDirectory(response, workspaceId, read.includeArchived, read.cursor) ?: return false
        // A page is rejected if next changed since the read began or any of its ids is already
        // listed.
        if (read.cursor != null && (next != read.cursor || page.rows.any { n -> rows.any { c -> c.id == n.id } })) return false
        rows = if (read.cursor == null) page.rows else rows + page.rows
        next = page.next
        fresh = true
        return true
    }

    fun hide() {
        visible = false
        // Invalidates reads in flight so their results are dropped once hidden.
        generation++
        loading = false
        fresh = false
    }
}
