/*
 * Holds the one shown team-chat presentation and runs its reads. start hands out a read for the
 * view revision the user acted on and marks the view loading; execute confirms the actor's
 * workspace authority, then reads either a search or the rail (and the selected conversation's
 * messages after a sequence), and publishes the result only while the read is still the latest
 * one for the shown presentation under the same session. Everything here only reads.
 */
package ch.forwardslash.android.data

/**
 * The revision is the token that links a user action to its read. editQuery and start each raise
 * it, so a read started before a later edit or start no longer counts as current and its result is
 * dropped. present replaces the callbacks and resets the view, and a handle from an earlier
 * present never matches shown. All state is changed under the object's lock, and only the network
 * calls in execute run outside it.
 */
internal class NativeTeamChatWorkspace(
    private val readJson: (String, () -> Boolean, NativeTeamChatResponseEligibility) -> ApiResponse,
    private val captureSessionGuard: () -> () -> Boolean,
) {
    /**
     * Each present takes a fresh serial, so a stale handle cannot match the new presentation.
     */
    private var serial = 0L
    private var shown: NativeTeamChatPresentation? = null
    private var view = NativeTeamChatView(0, NativeTeamChatPhase.IDLE)
    private var changed: () -> Unit = {}
    private var expired: (() -> Boolean) -> Unit = {}

    @Synchronized
    fun present(tenant: String, changed: () -> Unit, expired: (() -> Boolean) -> Unit): NativeTeamChatPresentation {
        val next = NativeTeamChatPresentation(++serial, tenant)
        shown = next; view = NativeTeamChatView(0, NativeTeamChatPhase.IDLE)
        this.changed = changed; this.expired = expired
        changed()
        return next
    }

    @Synchronized
    fun projection(p: NativeTeamChatPresentation): NativeTeamChatView? = view.takeIf { shown == p }

    @Synchronized
    fun hide(p: NativeTeamChatPresentation) {
        if (shown == p) shown = null
    }

    @Synchronized
    fun editQuery(p: NativeTeamChatPresentation, revision: Long, query: String): Boolean {
        // The edit is refused when the presentation is not shown, when the revision is stale, or
        // when the query is over 300 characters.
        if (shown != p || view.revision != revision || query.length > 300) return false
        view = view.copy(revision = revision + 1, query = query); changed()
        return true
    }

    @Synchronized
    fun start(
        p: NativeTeamChatPresentation,
        revision: Long,
        selectedKey: Pair<String, String>? = null,
        retry: Boolean = false,
        next: Boolean = false,
        query: String? = null,
        hit: NativeTeamChatSearchHit? = null,
    ): NativeTeamChatRead? {
        // Only one read runs at a time; while the view is LOADING, another start returns null.
        if (shown != p || view.revision != revision || view.phase == NativeTeamChatPhase.LOADING) return null
        fun railKey(id: String?) = view.rail.singleOrNull { it.id == id }?.let { it.id to it.type }
        // A search hit picks its own conversation. Otherwise an explicit key is used, or on a
        // retry the already selected id. railKey gives null unless exactly one rail entry has that
        // id.
        val selected = if (hit != null) railKey(hit.conversationId) else selectedKey ?: railKey(view.selectedId.takeIf { retry })
        // After a hit with sequence 42 the history is read after 41, so the page begins at the
        // hit. Paging with no cursor returns null and leaves the view as it is.
        val after = when {
            hit != null -> hit.sequence - 1
            next -> view.next ?: return null
            else -> 0L
        }
        // When paging, the messages already shown are parked so the new page can be appended to
        // them.
        val read = NativeTeamChatRead(p, revision + 1, captureSessionGuard(), selected, after,
            if (next) view.messages else emptyList(), query?.let(::nativeTeamChatSearchQuery), hit)
        // The view takes the read's revision, which is exactly what the read's current check
        // compares against later.
        view = view.copy(revision = read.revision, phase = NativeTeamChatPhase.LOADING, searchError = false); changed()
        return read
    }

    fun execute(read: NativeTeamChatRead) {
        // The consumed flag makes each read execute only once.
        synchronized(this) { if (read.consumed) return; read.consumed = true }
        // The read counts as current while its presentation is shown, no newer revision exists,
        // and the captured session guard still holds.
        val current = { synchronized(this) { shown == read.owner && view.revision == read.revision } && read.lifetime() }
        // A response is eligible only while the read is current and the publish step's own current
        // check returns true. An invalidated publish also passes its check to expired under the
        // lock.
        val eligibility = NativeTeamChatResponseEligibility { _, publish ->
            current() && publish()?.also { if (it.invalidated) synchronized(this) { expired(it.current) } }?.current?.invoke() == true
        }
        // status holds the status of the most recent response, so a failure is mapped by the last
        // call made.
        var status = 0
        fun get(path: String) = readJson(path, current, eligibility).also { status = it.status }
        val result = runCatching {
            // The authority is confirmed first; if it fails, the read stops before any search or
            // rail request.
            val authority = nativeTeamChatAuthority(get("/api/auth/me"), read.owner.workspace)
            val query = read.query
            if (query != null) {
                view.copy(hits = parseNativeTeamChatSearch(get(nativeTeamChatSearchPath(query))), submittedQuery = query)
            } else {
                val rail = parseNativeTeamChatRail(get(NATIVE_TEAM_CHAT_RAIL), authority)
                val id = read.selected?.first
                val page = id?.let { parseNativeTeamChatHistory(get(nativeTeamChatHistoryPath(it, read.after)), read.after) }
                // Paged messages follow the parked ones. With no selection the messages are just
                // the parked list and the cursor becomes null.
                view.copy(rail = rail, selectedId = id, messages = read.parked + page?.messages.orEmpty(), next = page?.nextAfterSequence)
            }.copy(phase = NativeTeamChatPhase.READY, support = authority.supportActive)
        }
        synchronized(this) {
            // A stale result is dropped without touching the view.
            if (!current()) return
            view = result.getOrElse {
                // A 401 marks the view expired and a 403 marks it denied. Any other failure allows
                // a retry, and searchError records that the failing read was a search.
                view.copy(phase = when (status) {
                    401 -> NativeTeamChatPhase.EXPIRED
                    403 -> NativeTeamChatPhase.DENIED
                    else -> NativeTeamChatPhase.RETRY
                }, searchError = read.query != null)
            }
            changed()
        }
    }

    private companion object {
        const val NATIVE_TEAM_CHAT_RAIL = "/api/chat/conversations"
    }
}
