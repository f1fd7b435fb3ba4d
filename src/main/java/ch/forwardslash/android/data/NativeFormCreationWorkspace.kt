/*
 * Keeps one staged Form creation command and one parked Draft per workspace and actor, and drives
 * the command through its lifecycle. The lifecycle is: edit a Draft, stage it as a command that
 * claims a write lease, execute it through the page workspace, then load and verify the result.
 * Every step checks a lifetime callback and the write interlock, so a route change or a lost lease
 * makes the step give up. Completing or acknowledging the command releases the command and removes
 * the matching Draft revision. Callers must stage before execute and load, and must pass back the
 * exact objects they received.
 */
package ch.forwardslash.android.data

import java.util.UUID

/** In-memory registry of the staged Form creation command and the parked Drafts. */
class NativeFormCreationWorkspace(
    val writes: NativePageWriteInterlock,
    private val pages: NativePageWorkspace,
    private val profile: (() -> Boolean) -> ApiResponse,
    private val form: (String, () -> Boolean) -> ApiResponse,
    private val page: (String, () -> Boolean) -> ApiResponse,
    private val forms: (() -> Boolean) -> ApiResponse,
    private val captureLifetime: () -> () -> Boolean = { { true } },
) {
    // The lifetime is captured at the first edit and reused by later edits and by the staged
    // command, so one route lifetime governs the whole chain.
    private data class Parked(
        val draft: NativeFormCreationDraft,
        val lifetime: () -> Boolean,
    )

    // Only one staged command exists for the whole instance, whatever the workspace; it is cleared
    // on completion, on discard, or when its lease is no longer owned after a send.
    private var original: NativeFormCreationCommand? = null
    // Drafts are keyed by scope, so each workspace and actor pair has at most one parked Draft.
    private val drafts = mutableMapOf<String, Parked>()
    // For example, workspace "w1" and actor "a2" give the key "w1:a2".
    private fun scope(workspaceId: String, actorId: String) =
        "$workspaceId:$actorId"

    // Every refusal is a 409 carrying the same error code, with no body.
    private fun refused(message: String = "Read the exact original Form creation before another change.") =
        ApiResponse(
            409,
            null,
            "ORIGINAL_FORM_CREATION_HELD",
            message,
        )

    // True only when the staged command belongs to that workspace and the interlock still owns its
    // lease.
    @Synchronized
    fun hasOriginal(workspaceId: String) =
        original?.workspaceId == workspaceId && writes.owned(original!!.lease())

    // Returns the staged command only while its lifetime holds and the write held for this
    // presentation has the same id; otherwise it returns null.
    @Synchronized
    fun command(p: NativePagePresentation) = original?.takeIf {
        it.lifetime() && writes.held(p)?.id == it.id
    }

    // Returns null when the presentation has no actor, nothing is parked, or the parked lifetime
    // has ended.
    @Synchronized
    fun draft(p: NativePagePresentation) = writes.actor(p)?.let {
        drafts[scope(it.workspaceId, it.actorId)]
            ?.takeIf { parked -> parked.lifetime() }
            ?.draft
    }

    @Synchronized
    fun edit(
        p: NativePagePresentation,
        expected: NativeFormCreationDraft?,
        title: String,
    ): NativeFormCreationDraft? {
        val actor = writes.actor(p) ?: return null
        // No Draft may change while any lease is held, so a staged command's Draft stays fixed.
        if (writes.hasLease()) return null
        val key = scope(actor.workspaceId, actor.actorId)
        val parked = drafts[key]?.takeIf { it.lifetime() } ?: run { drafts.remove(key); null }
        // This is a compare-and-set: with nothing parked, only a null expected passes, and a stale
        // expected fails.
        if (parked?.draft != expected) return null
        if (parked != null && !parked.lifetime()) return null
        // A first edit gets a fresh id and revision 1; editing revision 3 keeps that id and yields
        // revision 4.
        return NativeFormCreationDraft(
            expected?.id ?: java.util.UUID.randomUUID().toString(),
            (expected?.revision ?: 0L) + 1,
            actor.workspaceId,
            actor.actorId,
            title,
        ).also { drafts[key] = Parked(it, parked?.lifetime ?: captureLifetime()) }
    }

    /** True only while no lease is held and the parked Draft is still exactly [expected]. */
    @Synchronized
    fun restore(
        p: NativePagePresentation,
        expected: NativeFormCreationDraft,
    ) = !writes.hasLease() && draft(p) == expected

    @Synchronized
    fun discardDraft(
        p: NativePagePresentation,
        expected: NativeFormCreationDraft,
    ): Boolean {
        // The removal key comes from expected, which restore has just matched to the Draft parked
        // for this actor.
        if (!restore(p, expected)) return false
        drafts.remove(scope(expected.workspaceId, expected.actorId))
        return true
    }

    // This method is not synchronized, so the profile request runs without holding this object's
    // monitor.
    fun authorize(
        p: NativePagePresentation,
        current: () -> Boolean = { true },
    ): NativeWorkspaceAuthority? {
        if (!current()) return null
        val read = writes.read(p) ?: return null
        // The nonce is taken before the profile request and is handed to writes.authorize together
        // with the read and the response.
        val nonce = writes.beginAuthority()
        /** The profile reply counts only while the route and the read are still current. */
        if (!(current() && writes.current(read))) return null
        val response = profile({ current() && writes.current(read) })
        return if (current() && writes.current(read)) {
            writes.authorize(nonce, read, response)
        } else {
            null
        }
    }

    // Any failed require or claim turns into null through runCatching, and original is set only
    // after the lease claim succeeds.
    @Synchronized
    fun stage(
        p: NativePagePresentation,
        expected: NativeFormCreationDraft,
    ) = runCatching {
        require(restore(p, expected))
        val parked = requireNotNull(drafts[scope(expected.workspaceId, expected.actorId)])
        // The command records the Draft's id and revision, so the later cleanup removes only that
        // exact revision.
        NativeFormCreationCommand(
            java.util.UUID.randomUUID().toString(),
            expected.workspaceId,
            expected.actorId,
            expected.title,
            java.util.UUID.randomUUID().toString(),
            expected.id,
            expected.revision,
            parked.lifetime,
        ).also {
            require(it.lifetime() && writes.claim(p, it.lease()))
            original = it
        }
    }.getOrNull()

    fun execute(
        p: NativePagePresentation,
        command: NativeFormCreationCommand,
        recovering: Boolean,
        current: () -> Boolean = { true },
    ): ApiResponse = try {
        /** Only the exact staged command may be sent. */
        if (synchronized(this) { original !== command } || !command.lifetime()) {
            refused()
        } else {
            // With no held write for this presentation the call refuses, and the finally block
            // still runs.
            val held = writes.held(p) ?: return refused()
            // The held lease must be this command's and the route still current, and the send
            // keeps checking both the route and the lifetime.
            if (held.id != command.id || !current()) refused() else
                pages.execute(
                    p,
                    command.lease(),
                    recovering,
                    { current() && command.lifetime() },
                )
        }
    } finally {
        // This block runs for refusals, for sends and for exceptions alike. Recovery calls skip
        // the lease cleanup.
        if (!recovering && writes.samePresentation(p)) {
            /** A lease that is no longer owned drops the staged command. */
            writes.neverSent(command.lease())
            if (!writes.owned(command.lease())) {
                synchronized(this) {
                    if (original === command) original = null
                }
            }
        }
        /** The Draft is removed only once this exact command is acknowledged. */
        if (
            writes.summary(p)?.takeIf { it.id == command.id }
                ?.phase == "acknowledged"
        ) {
            // The Draft is removed only if its id and revision still match the ones recorded on
            // the command.
            synchronized(this) {
                val key = scope(command.workspaceId, command.actorId)
                drafts[key]?.draft
                    ?.takeIf {
                        it.id == command.draftId &&
                            it.revision == command.draftRevision
                    }
                    ?.let { drafts.remove(key) }
            }
        }
    }

    @Synchronized
    fun discard(
        p: NativePagePresentation,
        command: NativeFormCreationCommand,
    ): Boolean {
        // Discard succeeds only for the exact command held here and only when the interlock
        // confirms it was never sent.
        if (command(p) !== command || !writes.neverSent(command.lease())) return false
        original = null
        return true
    }

    // The flow authorizes a fresh read the same way authorize does. It then verifies either the
    // Forms context, before acknowledgment, or the Form and Page read twice, after it. Finally it
    // yields a review screen or a completion proof, never both.
    fun load(
        p: NativePagePresentation,
        current: () -> Boolean = { true },
        review: Boolean = false,
        requestedFormId: String? = null,
        requestedPageId: String? = null,
    ): NativeFormCreationRead? {
        if (!current()) return null
        val idle = writes.read(p) ?: return null
        val nonce = writes.beginAuthority()
        /** The profile reply counts only while the route and the read are still current. */
        if (!(current() && writes.current(idle))) return null
        val response = profile({ current() && writes.current(idle) })
        val read = if (current() && writes.current(idle)) {
            writes.authorize(nonce, idle, response)
        } else {
            null
        } ?: return null
        // With no held command the result is a read with no evidence rather than null.
        val held = command(p) ?: return NativeFormCreationRead(null)
        val creationAware = held.acknowledged
        /** Before the creation is acknowledged there is no Form or Page yet;
         *  only the Forms context is read. */
        if (creationAware == null) {
            // Before acknowledgment there are no ids to target, so requesting either one fails.
            if (
                requestedFormId != null ||
                requestedPageId != null ||
                !loadAlive(held, current, idle)
            ) {
                return null
            }
            val defaultsResponse = forms(
                { loadAlive(held, current, idle) },
            )
            if (loadDenied(idle, held, current, defaultsResponse)) return null
            // A context that cannot be parsed ends the load with null.
            val context = parseNativeFormCreationContext(defaultsResponse)
                ?: return null
            val evidence = NativeFormCreationEvidence(
                idle,
                held.id,
                requestedFormId = null,
                requestedPageId = null,
                source = null,
                formUnavailable = false,
                pageUnavailable = false,
                namespaceRead = true,
                context = context,
            )
            if (!loadAlive(held, current, idle)) return null
            // The evidence counts only if it matches the held command's target exactly.
            val accepted = evidence.takeIf { evidence.exactTarget(held) }
                ?: return null
            if (review) { writes.observeFormCreation(accepted, held) }
            val createReview = if (review) {
                // A context total of 250 is reported as truncated, and 200 is not.
                writes.review(
                    idle,
                    actual = null,
                    document = null,
                    unavailable = false,
                    pageIds = context.ids,
                    partial = context.total > 200,
                )
            } else {
                null
            }
            // Review mode produces a screen and no proof; otherwise completion may produce a proof
            // and no screen.
            val proof = if (review) {
                null
            } else {
                writes.completeFormCreation(accepted, held)
            }
            if (proof != null) {
                // A proof clears original only if it still holds this command, and removes the
                // Draft only at the recorded revision.
                synchronized(this) {
                    if (original === held) original = null
                    val key = scope(held.workspaceId, held.actorId)
                    drafts[key]
                        ?.takeIf {
                            it.draft.id == held.draftId &&
                                it.draft.revision == held.draftRevision
                        }
                        ?.let { drafts.remove(key) }
                }
            }
            return NativeFormCreationRead(accepted, createReview, proof)
        }

        /** A requested Form and Page must be the acknowledged ones. */
        val formId = requestedFormId ?: creationAware.formId
        val pageId = requestedPageId ?: creationAware.pageId
        if (
            formId != creationAware.formId ||
            pageId != creationAware.pageId ||
            !loadAlive(held, current, idle)
        ) {
            return null
        }
        val requestedForm = form(formId, { loadAlive(held, current, idle) })
        if (loadDenied(idle, held, current, requestedForm)) return null
        /** A 404 means the Form is absent. */
        val initialFormDetail = if (requestedForm.status == 404) {
            null
        } else {
            parseNativeFormDetail(requestedForm, formId) ?: run {
                // An unparseable successful reply denies the read; other non-404 failures just
                // return null.
                if (requestedForm.isSuccess) writes.deny(idle)
                return null
            }
        }
        // A Form pointing at a different Page than the acknowledged one denies the read.
        if (initialFormDetail != null && initialFormDetail.pageId != pageId) {
            writes.deny(idle)
            return null
        }

        if (!loadAlive(held, current, idle)) return null
        val sliderResponse = page(pageId, { loadAlive(held, current, idle) })
        if (loadDenied(idle, held, current, sliderResponse)) return null
        val initialSource = if (sliderResponse.status == 404) {
            null
        } else {
            // The Page is parsed against the presentation's workspace and the actor from the
            // authorized read.
            parseNativeFormCreationPage(
                sliderResponse,
                p.workspaceId,
                pageId,
                read.actorId,
            ) ?: run {
                if (sliderResponse.isSuccess) writes.deny(idle)
                return null
            }
        }
        // Each parsed Page is reported to the interlock as soon as it is read.
        if (initialSource != null) {
            writes.observeFormCreationPage(idle, held, initialSource)
        }

        /** The Form is read a second time; both reads must agree. */
        if (!loadAlive(held, current, idle)) return null
        val confirmedForm = form(formId, { loadAlive(held, current, idle) })
        if (loadDenied(idle, held, current, confirmedForm)) return null
        val confirmedFormDetail = if (confirmedForm.status == 404) {
            null
        } else {
            // Unlike the first read, an unparseable second read returns null without denying.
            parseNativeFormDetail(confirmedForm, formId) ?: return null
        }
        // The Form must be present in both reads or absent in both.
        if ((initialFormDetail == null) != (confirmedFormDetail == null)) return null
        if (
            initialFormDetail != null &&
            nativeFormJson(initialFormDetail.json) !=
            nativeFormJson(confirmedFormDetail!!.json)
        ) {
            return null
        }

        /** The Page is read a second time; both baselines must agree. */
        if (!loadAlive(held, current, idle)) return null
        val confirmedSlider = page(pageId, { loadAlive(held, current, idle) })
        if (loadDenied(idle, held, current, confirmedSlider)) return null
        val confirmedSource = if (confirmedSlider.status == 404) {
            null
        } else {
            parseNativeFormCreationPage(
                confirmedSlider,
                p.workspaceId,
                pageId,
                read.actorId,
            ) ?: return null
        }
        if (confirmedSource != null) {
            writes.observeFormCreationPage(idle, held, confirmedSource)
        }
        // The Page likewise must be present in both reads or absent in both, with equal baselines.
        if (
            (initialSource == null) != (confirmedSource == null) ||
            (initialSource != null && initialSource.baseline != confirmedSource!!.baseline)
        ) {
            return null
        }

        // A wire source exists only when both the Form and the Page are present.
        val wire = if (confirmedFormDetail == null || confirmedSource == null) {
            null
        } else {
            nativeFormSource(
                confirmedFormDetail,
                confirmedSource,
                submissions = null,
            ) ?: return null
        }
        // The interlock records either the Page's original or that the Page is unavailable.
        if (confirmedSource != null) {
            writes.source(idle, confirmedSource.original)
        } else {
            writes.unavailable(idle, pageId)
        }
        val evidence = NativeFormCreationEvidence(
            idle,
            held.id,
            formId,
            pageId,
            wire,
            formUnavailable = confirmedFormDetail == null,
            pageUnavailable = confirmedSource == null,
            namespaceRead = false,
        )
        if (!(loadAlive(held, current, idle) && evidence.exactTarget(held))) return null
        if (review) { writes.observeFormCreation(evidence, held) }
        val screen = if (review) {
            // The source is marked unavailable when either the Form or the Page is missing.
            writes.review(
                idle,
                evidence.source?.page?.original,
                null,
                evidence.formUnavailable || evidence.pageUnavailable,
                evidence.context?.ids ?: emptyList(),
                (evidence.context?.total ?: 0) > 200,
            )
        } else {
            null
        }
        val proof = if (review) {
            null
        } else {
            writes.completeFormCreation(evidence, held)
        }
        if (proof != null) {
            synchronized(this) {
                /** A completed creation releases the command and its Draft. */
                if (original === held) original = null
                val key = scope(held.workspaceId, held.actorId)
                drafts[key]
                    ?.takeIf {
                        it.draft.id == held.draftId &&
                            it.draft.revision == held.draftRevision
                    }
                    ?.let { drafts.remove(key) }
            }
        }
        return NativeFormCreationRead(evidence, screen, proof)
    }

    // The load is alive only while the route, the authorized read and the command lifetime all
    // hold.
    private fun loadAlive(
        held: NativeFormCreationCommand,
        current: () -> Boolean,
        idle: NativePageRead,
    ) = current() && writes.current(idle) && held.lifetime()

    // A stale load counts as denied without notifying the interlock; a 401 or 403 is passed to
    // deny, and any other status, 404 included, is left to the caller.
    private fun loadDenied(
        idle: NativePageRead,
        held: NativeFormCreationCommand,
        current: () -> Boolean,
        response: ApiResponse,
    ) = if (!loadAlive(held, current, idle)) {
        true
    } else if (response.status in setOf(401, 403)) {
        writes.deny(idle, response.status)
        true
    } else {
        false
    }

    // Succeeds only when the read carries both a proof and a review, the proof names the held
    // command's id and target, and the interlock accepts the proof's ticket with that review.
    fun release(p: NativePagePresentation, read: NativeFormCreationRead): Boolean {
        val held = command(p) ?: return false
        val proof = read.proof ?: return false
        val review = read.review ?: return false
        return held.lifetime() &&
            proof.leaseId == held.id &&
            proof.exactTarget(held) &&
            writes.release(proof.ticket, review)
    }
}
