/*
 * Coordinates one in-flight page write against the page on screen, checking every step for stale
 * tokens. present opens a presentation, and read hands out NativePageRead tokens. beginAuthority
 * and authorize establish who may act, and source loads page originals under that authority. A
 * lease then moves through claim, dispatched and acknowledge, then either release or one of the
 * complete methods, which call clear to retire it. The counters epoch, access, surface and
 * observation are bumped to void older tokens, and each change calls emit while the object lock is
 * held.
 */
package ch.forwardslash.android.data

import org.json.JSONObject
import java.util.UUID

class NativePageWriteInterlock {
    /**
     * The one write held at a time; claim refuses any other lease until clear sets this back to
     * null.
     */
    private var lease: NativePageWriteLease? = null
    private var sent = false
    /**
     * Lease phase: captured before sending, unknown once dispatched but unconfirmed, acknowledged
     * after a receipt, released after a reviewed release.
     */
    private var phase = "captured"
    private var acknowledgedId: String? = null
    /**
     * Pinned by the first acknowledged complete attempt, so later attempts must see the same page
     * creation.
     */
    private var acknowledgedCreation: NativePageOriginal? = null
    private var evidence: NativePageWriteEvidence? = null
    /**
     * Bumped by every read, acknowledgement, release and clear, so an older NativePageRead no
     * longer passes current(read).
     */
    private var epoch = 0L
    /**
     * Bumped only by deny; reads and renders carry it, so a denial voids all of them at once.
     */
    private var access = 0L
    private var surface = 0L
    /**
     * Ticket counter for authority requests; authorize accepts only the latest value, and
     * presentation, visibility and deny changes also move it.
     */
    private var observation = 0L
    private var presentation: NativePagePresentation? = null
    private var visible = false
    private var authority: NativeWorkspaceAuthority? = null
    /**
     * Page originals by page id, accepted only for the current authority's workspace and emptied
     * whenever the authority is dropped.
     */
    private var sources = mapOf<String, NativePageOriginal>()
    /**
     * Last known actor per workspace, used by authorize when no lease supplies one.
     */
    private val actors = mutableMapOf<String, String>()
    private var failureStatus: Int? = null
    private val retired = mutableSetOf<String>()
    private val listeners = mutableMapOf<Any, () -> Unit>()
    /**
     * While set, claim and setDraft refuse and hasLease reports true.
     */
    private var campaignReservation: Any? = null

    @Synchronized
    fun reserveCampaignGeneration(owner: Any): Boolean {
        // A reservation needs both no lease and no other reservation.
        if (lease != null || campaignReservation != null) return false
        campaignReservation = owner
        emit()
        // Listeners run synchronously and the lock is reentrant, so a callback may already have
        // retired the reservation; the identity check reports whether this owner still holds it.
        return campaignReservation === owner
    }

    @Synchronized
    fun ownsCampaignGeneration(owner: Any): Boolean = campaignReservation === owner

    @Synchronized
    fun retireCampaignGeneration(owner: Any): Boolean {
        if (campaignReservation !== owner) return false
        campaignReservation = null
        emit()
        return true
    }

    @Synchronized
    fun listen(owner: Any, callback: () -> Unit) {
        listeners[owner] = callback
    }

    @Synchronized
    fun unlisten(owner: Any) {
        listeners.remove(owner)
    }

    private fun emit() {
        // Copies the callbacks first so one may call listen or unlisten without disturbing the
        // iteration.
        listeners.values.toList().forEach { it() }
    }

    @Synchronized
    fun present(workspaceId: String): NativePagePresentation {
        teamItemSegment(workspaceId)
        // A new random id each time, so tokens bound to the previous presentation stop matching.
        val next = NativePagePresentation(UUID.randomUUID().toString(), workspaceId)
        presentation = next
        visible = true
        epoch++
        surface++
        observation++
        authority = null
        sources = emptyMap()
        evidence = null
        failureStatus = null
        emit()
        return next
    }

    @Synchronized
    fun visibility(p: NativePagePresentation, shown: Boolean) {
        // Events for a presentation that has since been replaced are ignored.
        if (presentation != p) return
        // Hiding or reshowing voids reads, renders and authority alike, so the page must authorize
        // again.
        visible = shown
        epoch++
        surface++
        observation++
        authority = null
        sources = emptyMap()
        evidence = null
        failureStatus = null
        emit()
    }

    @Synchronized
    fun current(p: NativePagePresentation): Boolean = presentation == p && visible

    @Synchronized
    fun samePresentation(p: NativePagePresentation): Boolean = presentation == p

    @Synchronized
    fun access(p: NativePagePresentation): Long? =
        access.takeIf { presentation == p }

    @Synchronized
    fun surface(p: NativePagePresentation): Long? =
        surface.takeIf { presentation == p }

    @Synchronized
    fun failure(p: NativePagePresentation): Int? =
        failureStatus.takeIf { presentation == p }

    @Synchronized
    fun read(p: NativePagePresentation): NativePageRead? {
        if (!current(p)) return null
        // Each read supersedes the previous one: with epoch at 7, the new read carries 8 and a
        // read holding 7 now fails current(read).
        epoch++
        evidence = null
        return NativePageRead(
            p,
            epoch,
            access,
            lease?.id?.takeIf { phase in setOf("acknowledged", "released") }
        )
    }

    @Synchronized
    fun current(read: NativePageRead): Boolean =
        current(read.presentation) && read.epoch == epoch && read.access == access

    @Synchronized
    fun beginAuthority(): Long {
        observation++
        return observation
    }

    @Synchronized
    fun authorize(
        ticket: Long,
        read: NativePageRead,
        response: ApiResponse
    ): NativeWorkspaceAuthority? {
        if (!current(read) || ticket != observation) return null
        // An active lease's actor takes precedence over the remembered actor for the workspace.
        val actorId = lease?.actorId ?: actors[read.presentation.workspaceId]
        val next = nativeWorkspaceAuthority(response, read.presentation.workspaceId, actorId)
        if (next == null) {
            // A successful response that yields no authority, or a 401 or 403, denies the page;
            // other non-success statuses leave state untouched.
            if (response.isSuccess || response.status in setOf(401, 403)) {
                deny(read, response.status)
            }
            return null
        }
        actors[next.workspaceId] = next.actorId
        authority = next
        failureStatus = null
        emit()
        return next
    }

    @Synchronized
    fun deny(read: NativePageRead, status: Int = 403) {
        if (!current(read)) return
        // Bumping access as well as epoch voids every outstanding read and render, and the status
        // is kept for failure(p).
        access++
        surface++
        epoch++
        observation++
        authority = null
        sources = emptyMap()
        evidence = null
        failureStatus = status
        emit()
    }

    @Synchronized
    fun source(read: NativePageRead, source: NativePageOriginal) {
        if (!current(read) || authority?.workspaceId != source.workspaceId) return
        sources = sources + (source.id to source)
        emit()
    }

    @Synchronized
    fun unavailable(read: NativePageRead, pageId: String) {
        if (!current(read)) return
        sources = sources - pageId
        emit()
    }

    @Synchronized
    fun original(p: NativePagePresentation, id: String): NativePageOriginal? =
        sources[id]
            ?.takeIf { current(p) && authority != null }

    @Synchronized
    fun actor(p: NativePagePresentation): NativeWorkspaceAuthority? =
        authority?.takeIf { current(p) }

    @Synchronized
    fun summary(p: NativePagePresentation): NativePageWriteSummary? {
        // Only the workspace is matched here; visibility and authority are not checked.
        val value = lease?.takeIf { it.workspaceId == p.workspaceId } ?: return null
        return NativePageWriteSummary(
            value.id,
            value.family,
            value.pageId,
            phase,
            value.key != null
        )
    }

    @Synchronized
    fun render(p: NativePagePresentation): NativePageWriteRender =
        NativePageWriteRender(p, access, surface, summary(p))

    @Synchronized
    fun current(render: NativePageWriteRender): Boolean =
        current(render.presentation) &&
            render.access == access &&
            render.surface == surface &&
            render.summary == summary(render.presentation)

    @Synchronized
    fun held(p: NativePagePresentation): NativePageWriteLease? {
        val value = lease ?: return null
        // The lease is only handed out while the current authority has the same actor and
        // workspace that claimed it.
        if (
            !current(p) ||
            authority?.actorId != value.actorId ||
            authority?.workspaceId != value.workspaceId
        ) {
            return null
        }
        return value
    }

    @Synchronized
    fun evidence(p: NativePagePresentation): NativePageWriteEvidence? =
        evidence.takeIf { held(p) != null }

    @Synchronized
    fun owned(command: NativePageWriteLease): Boolean = lease?.id == command.id

    /**
     * Campaign reservations count as a held lease, which is what blocks setDraft.
     */
    @Synchronized
    fun hasLease(): Boolean = lease != null || campaignReservation != null

    @Synchronized
    fun retired(family: String, command: String?): Boolean =
        command != null && retirementKey(family, command) in retired

    @Synchronized
    fun claim(p: NativePagePresentation, command: NativePageWriteLease): Boolean {
        if (
            campaignReservation != null ||
            !current(p) ||
            authority?.actorId != command.actorId ||
            authority?.workspaceId != command.workspaceId
        ) {
            return false
        }
        val last = lease
        if (last != null) {
            // With a lease already held, only the same command re-claiming an in-doubt send that
            // carries a key succeeds, and it keeps the existing phase.
            return last.id == command.id &&
                last.fingerprint == command.fingerprint &&
                phase == "unknown" &&
                last.key != null
        }
        // A command captured against a page original must match the loaded source exactly;
        // otherwise the page has changed since capture.
        if (command.original != null && sources[command.pageId] != command.original) return false
        lease = command
        sent = false
        phase = "captured"
        acknowledgedId = null
        acknowledgedCreation = null
        evidence = null
        emit()
        return true
    }

    @Synchronized
    fun canDispatch(
        read: NativePageRead,
        command: NativePageWriteLease,
        recovering: Boolean
    ): Boolean =
        current(read) &&
            owned(command) &&
            authority?.actorId == command.actorId &&
            if (recovering) phase == "unknown" && command.key != null
            else phase == "captured" && !sent

    @Synchronized
    fun dispatched(
        read: NativePageRead,
        command: NativePageWriteLease,
        recovering: Boolean
    ): Boolean {
        if (!canDispatch(read, command, recovering)) return false
        // Set before the request goes out, so a lost response leaves the write in the unknown
        // phase instead of looking unsent.
        sent = true
        phase = "unknown"
        evidence = null
        emit()
        return true
    }

    @Synchronized
    fun neverSent(command: NativePageWriteLease): Boolean {
        // Only a lease that was never dispatched can be dropped as if it never happened.
        if (!owned(command) || sent || phase != "captured") return false
        clear()
        return true
    }

    @Synchronized
    fun acknowledge(command: NativePageWriteLease, response: ApiResponse): String? {
        if (!owned(command) || !sent || phase != "unknown") return null
        val id = command.receipt(response) ?: return null
        // Document, form and affected-read writes stay leased in the acknowledged phase until a
        // later read confirms them; other families finish at once.
        if (
            command.family == "document" ||
            command.family.startsWith("form-") ||
            command.affectedRead != null
        ) {
            // Drop the local draft once the server has accepted the same document.
            val documentCommand = parsePageDocumentCommand(command.command)
            if (documentCommand != null) {
                val key = draftKey(command.workspaceId, documentCommand.pageId)
                // The draft is removed only when its JSON equals the submitted document exactly.
                if (drafts[key]?.json == documentCommand.document) {
                    drafts.remove(key)
                }
            }
            acknowledgedId = id
            phase = "acknowledged"
            // Bumps epoch so the next read carries the lease id as its requirement.
            epoch++
            evidence = null
            emit()
            return id
        }
        clear()
        return id
    }

    @Synchronized
    fun review(
        read: NativePageRead,
        actual: NativePageOriginal?,
        document: String?,
        unavailable: Boolean,
        pageIds: List<String> = emptyList(),
        partial: Boolean = false
    ): NativePageWriteEvidence? {
        val value = held(read.presentation) ?: return null
        if (!current(read)) return null
        // A conflict means the page now exists as a different creation than the one the write was
        // captured against.
        val conflict =
            actual != null &&
                value.original != null &&
                !sameNativePageCreation(value.original, actual)
        return NativePageWriteEvidence(
            value.id,
            read.epoch,
            actual,
            document,
            unavailable,
            conflict,
            pageIds,
            partial
        ).also { evidence = it; emit() }
    }

    @Synchronized
    fun release(read: NativePageRead, reviewed: NativePageWriteEvidence): Boolean {
        if (
            !current(read) ||
            evidence != reviewed ||
            lease?.id != reviewed.leaseId ||
            held(read.presentation) == null
        ) return false
        phase = "released"
        epoch++
        evidence = null
        emit()
        return true
    }

    @Synchronized
    fun complete(
        read: NativePageRead,
        actual: NativePageOriginal?,
        document: String?,
        unavailable: Boolean,
        response: ApiResponse? = null
    ): String? {
        val value = held(read.presentation) ?: return null
        // Form writes finish through completeForm or completeFormCreation instead.
        if (value.family.startsWith("form-")) return null
        if (!current(read) || read.requirement != value.id) return null
        if (phase == "released") {
            // A released write needs either the page or proof that it is unavailable; a page whose
            // id differs from the original's does not count.
            if (actual == null && !unavailable) return null
            if (
                actual != null &&
                value.original != null &&
                actual.id != value.original.id
            ) return null
            clear()
            return "released"
        }
        // An acknowledged write needs the page whose id the receipt returned.
        if (phase != "acknowledged" || actual == null || actual.id != acknowledgedId) return null
        if (value.original != null && !sameNativePageCreation(value.original, actual)) return null
        // Writes with an affected-read check complete when that check accepts the response, and
        // the document path is skipped.
        value.affectedRead?.let { postSubmitAffected ->
            if (response == null || !postSubmitAffected(response)) return null
            return actual.id.also { clear() }
        }
        if (document == null) return null
        // The first creation seen is pinned: if a later attempt sees the same id with another
        // creation, it returns null.
        if (acknowledgedCreation == null) acknowledgedCreation = actual
        if (!sameNativePageCreation(acknowledgedCreation, actual)) return null
        // Only a document that parses as a page document completes the write.
        if (parsePageDocumentCandidate(document) == null) return null
        return actual.id.also { clear() }
    }

    @Synchronized
    fun completeForm(proof: NativeFormEvidence, command: NativeFormCommand): String? {
        val value = held(proof.ticket.presentation) ?: return null
        if (
            !current(proof.ticket) ||
            proof.ticket.requirement != value.id ||
            value.id != command.id ||
            !value.family.startsWith("form-") ||
            proof.leaseId != value.id ||
            proof.formId != command.source.detail.id
        ) return null
        val source = proof.source
        // Released form writes complete on a matching source or on proof that the form is
        // unavailable.
        if (phase == "released") {
            if (source == null && !proof.unavailable) return null
            if (source != null) {
                if (
                    source.detail.id != command.source.detail.id ||
                    source.page.original.workspaceId != command.source.page.original.workspaceId ||
                    source.page.actorId != command.source.page.actorId
                ) return null
            }
            // A released retry also needs its submissions to have been read.
            if (
                command.action == "retry" &&
                !proof.submissionsRead
            ) return null
            clear()
            return "released"
        }
        // Acknowledged form writes complete only when the command reports the source as affected.
        if (phase != "acknowledged" || source == null || !command.affected(source)) return null
        return source.detail.id.also { clear() }
    }

    @Synchronized
    fun observeFormCreationPage(
        read: NativePageRead,
        command: NativeFormCreationCommand,
        page: NativePageSlideSnapshot
    ): Boolean {
        val value = held(read.presentation) ?: return false
        // All conditions must hold, and because && short-circuits, observe(page) runs only when
        // the rest pass.
        return current(read) &&
            value.id == command.id &&
            value.family == "form-create" &&
            phase == "acknowledged" &&
            command.lifetime() &&
            command.observe(page)
    }

    @Synchronized
    fun observeFormCreation(
        proof: NativeFormCreationEvidence,
        command: NativeFormCreationCommand
    ): Boolean {
        val ticket = proof.ticket
        val value = held(ticket.presentation) ?: return false
        return proof.leaseId == value.id &&
            proof.exactTarget(command) &&
            proof.source != null &&
            observeFormCreationPage(ticket, command, proof.source.page)
    }

    @Synchronized
    fun completeFormCreation(
        proof: NativeFormCreationEvidence,
        command: NativeFormCreationCommand
    ): String? {
        val ticket = proof.ticket
        val value = held(ticket.presentation) ?: return null
        if (
            !current(ticket) ||
            ticket.requirement != value.id ||
            value.id != command.id ||
            value.family != "form-create" ||
            proof.leaseId != value.id ||
            !command.lifetime() ||
            !proof.exactTarget(command)
        ) return null
        if (phase == "released") {
            // A released creation completes on any one of the four namespace or availability
            // proofs.
            if (!proof.namespaceRead && proof.source == null && !proof.formUnavailable && !proof.pageUnavailable) {
                return null
            }
            clear()
            return "released"
        }
        if (phase != "acknowledged" || proof.source == null || !command.affected(proof.source)) return null
        return proof.source.detail.id.also { clear() }
    }

    private fun draftKey(workspace: String, pageId: String?): String =
        "$workspace:${pageDocumentScopeKey(pageId)}"

    @Synchronized
    fun draft(p: NativePagePresentation, pageId: String?): String? {
        val stored = drafts[draftKey(p.workspaceId, pageId)]
        if (stored == null) return null
        if (
            !current(p) ||
            authority?.actorId != stored.actorId ||
            (pageId != null && !sameNativePageCreation(stored.original, sources[pageId]))
        ) return null
        return stored.json
    }

    @Synchronized
    fun setDraft(p: NativePagePresentation, pageId: String?, json: String?): Boolean {
        if (
            !current(p) ||
            authority == null ||
            hasLease() ||
            (pageId != null && sources[pageId] == null) ||
            (json != null && parsePageDocumentCandidate(json) == null)
        ) return false
        val key = draftKey(p.workspaceId, pageId)
        if (json == null) {
            drafts.remove(key)
        } else {
            drafts[key] = NativePageDraft(
                json,
                requireNotNull(authority).actorId,
                pageId?.let(sources::get)
            )
        }
        emit()
        return true
    }

    /**
     * Drafts outlive presentations and authority resets; only setDraft and acknowledge remove
     * entries.
     */
    private val drafts = mutableMapOf<String, NativePageDraft>()

    /**
     * Fingerprints a JSON object of family and command, so retired recognises the same command
     * content later.
     */
    private fun retirementKey(family: String, command: String): String =
        pageDocumentFingerprint(
            JSONObject().put("family", family).put("command", command).toString()
        )

    // Remembers the finished command so it is reported as retired, then resets the write state.
    private fun clear() {
        lease?.let {
            retired += retirementKey(it.family, it.command)
        }
        lease = null
        sent = false
        phase = "captured"
        acknowledgedId = null
        acknowledgedCreation = null
        evidence = null
        // Bumping epoch voids reads taken before completion.
        epoch += 1
        emit()
    }
}
