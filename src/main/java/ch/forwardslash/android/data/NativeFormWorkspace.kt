/*
 * Reads and changes a Form tied to a page presentation, with every step checked against an
 * interlock (`writes`) and the fetch lambdas each given a predicate they can consult. `load` reads
 * the Form, its page, the Form again, its submissions and the page again, and compares the paired
 * copies, so a change between reads ends the read with null. It then records evidence and may
 * reserve a review lease or complete a pending command. `stage` checks a proposed change and
 * registers a `NativeFormCommand` once it has claimed a lease; `execute` reloads and re-checks the
 * source before passing the lease to `pages.execute`; `discard` drops a command that was never
 * sent. The `commands` map is shared by these methods and guarded by this instance's monitor.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONObject

class NativeFormWorkspace(
    val writes: NativePageWriteInterlock,
    private val pages: NativePageWorkspace,
    private val profile: ((() -> Boolean) -> ApiResponse),
    private val form: ((String, () -> Boolean) -> ApiResponse),
    private val page: ((String, () -> Boolean) -> ApiResponse),
    private val submissions: ((String, () -> Boolean) -> ApiResponse),
    captureLifetime: (() -> (() -> Boolean)) = { { true } }
) {
    // The draft store gets `captureLifetime`, which by default yields a predicate that always
    // returns true.
    val drafts = NativeFormDraftStore(captureLifetime)
    // Pending commands keyed by command id; every access in this class goes through this
    // instance's monitor.
    private val commands = mutableMapOf<String, NativeFormCommand>()

    // Every refusal in `execute` uses this 409 response, which has no JSON body.
    private fun refused(message: String) = ApiResponse(
        status = 409,
        body = null,
        errorCode = "ORIGINAL_FORM_REQUEST_HELD",
        message = message
    )

    // Finds a command only by the id of the lease the interlock holds for `p`; null when nothing
    // is held or no entry has that id.
    @Synchronized
    fun command(p: NativePagePresentation) =
        writes.held(p)?.id?.let(commands::get)

    // `beginAuthority` runs before the profile fetch so `writes.authorize` can match the
    // generation; the profile fetch may stop once the caller or the read goes stale.
    fun authorize(
        p: NativePagePresentation,
        current: () -> Boolean
    ): NativeWorkspaceAuthority? {
        if (!current()) return null
        val read = writes.read(p) ?: return null
        val generation = writes.beginAuthority()
        val profileResponse = profile { current() && writes.current(read) }
        if (!current()) return null
        return writes.authorize(generation, read, profileResponse)
    }

    // The local command's Form id comes first, then the actor's draft Form ids; `distinct` keeps
    // the first of each, so local "f1" plus drafts ["f2","f1"] gives ["f1","f2"]; no actor gives
    // an empty list.
    fun requestIds(p: NativePagePresentation): List<String> {
        val actor = writes.actor(p) ?: return emptyList()
        val local = command(p)?.source?.detail?.id
        return listOfNotNull(local)
            .plus(drafts.formIds(actor.workspaceId, actor.actorId))
            .distinct()
    }

    fun load(
        p: NativePagePresentation,
        requested: String,
        current: () -> Boolean = { true },
        review: Boolean = false,
        followOriginal: Boolean = true
    ): NativeFormRead? {
        if (!current()) return null
        val read = writes.read(p) ?: return null
        val authorityGeneration = writes.beginAuthority()
        // Checked before each fetch and passed into each one, so a stale presentation or a stale
        // read stops the whole load.
        fun valid() = current() && writes.current(read)
        // True means abort: either validity was lost, or a 401/403 was recorded as a denial with
        // its status; other statuses are left to the caller.
        fun denied(response: ApiResponse) =
            if (!valid()) true else if (response.status in setOf(401, 403)) {
                writes.deny(read, response.status)
                true
            } else false
        if (!valid()) return null
        val profileResponse = profile(::valid)
        if (!valid()) return null
        // The authority's `actorId` is needed later to parse page snapshots.
        val authority = writes.authorize(authorityGeneration, read, profileResponse) ?: return null
        val command = command(p)
        // When following the original, read the pending command's Form instead of the requested one.
        val selected = if (followOriginal) command?.source?.detail?.id ?: requested else requested
        if (!valid()) return null
        val formResponse = form(selected, ::valid)
        if (denied(formResponse)) return null
        // The Form is missing. If a command is pending, its source page is fetched: a success
        // records the original, a 404 marks the page unavailable, and any other status aborts.
        if (formResponse.status == 404) {
            val sourcePageId = command?.source?.page?.original?.id
            if (sourcePageId != null) {
                val pageResponse = page(sourcePageId, ::valid)
                if (denied(pageResponse)) return null
                if (pageResponse.isSuccess) {
                    writes.source(
                        read,
                        parseNativePageOriginal(
                            pageResponse,
                            p.workspaceId,
                            sourcePageId
                        ) ?: return null
                    )
                } else if (pageResponse.status == 404) {
                    writes.unavailable(read, sourcePageId)
                } else {
                    return null
                }
            }
            // For a retry, the submissions must be either a 404 or rows that parse; only then is
            // the evidence marked as retained.
            var retained = false
            if (command?.action == "retry") {
                val rows = submissions(selected, ::valid)
                if (denied(rows)) return null
                if (rows.status != 404 &&
                    parseNativeFormSubmissionRows(rows) == null
                ) return null
                retained = true
            }
            val evidence = NativeFormEvidence(
                ticket = read,
                leaseId = command?.id,
                formId = selected,
                source = null,
                unavailable = true,
                submissionsRead = retained
            )
            // A review lease is taken only while reviewing the command's own Form; here no
            // original is passed and the missing flag is true.
            val dispatchLease = if (
                review &&
                command != null &&
                selected == command.source.detail.id
            ) {
                writes.review(read, null, null, true)
            } else null
            // Completion needs a requirement on the read, no review and a pending command; a
            // non-null result removes the command so it cannot be executed again.
            val result = if (
                read.requirement != null &&
                !review &&
                command != null
            ) {
                writes.completeForm(evidence, command)
            } else null
            if (result != null && command != null) {
                synchronized(this) { commands.remove(command.id) }
            }
            return NativeFormRead(evidence, dispatchLease, result)
        }
        // A parse failure on a successful response is recorded as a denial; a failed response just
        // returns null.
        val formFirst = parseNativeFormDetail(formResponse, selected) ?: run {
            if (formResponse.isSuccess) writes.deny(read)
            return null
        }
        if (!valid()) return null
        val firstPageResponse = page(formFirst.pageId, ::valid)
        if (denied(firstPageResponse)) return null
        // A 404 page is marked unavailable but not returned at once; the snapshot parse below
        // decides whether the load goes on.
        if (firstPageResponse.status == 404) {
            writes.unavailable(read, formFirst.pageId)
        }
        val firstSnapshot = parseNativePageSlideSnapshot(
            firstPageResponse,
            p.workspaceId,
            formFirst.pageId,
            authority.actorId
        ) ?: run {
            if (firstPageResponse.isSuccess) writes.deny(read)
            return null
        }
        if (!valid()) return null
        // The second Form read must normalize to the same JSON as the first. A difference returns
        // null without recording a denial.
        val formSecond = form(selected, ::valid)
        if (denied(formSecond)) return null
        val secondForm = parseNativeFormDetail(formSecond, selected) ?: run {
            if (formSecond.isSuccess) writes.deny(read)
            return null
        }
        if (nativeFormJson(secondForm.json) != nativeFormJson(formFirst.json)) return null
        if (!valid()) return null
        val submissionResponse = submissions(selected, ::valid)
        if (denied(submissionResponse)) return null
        val submitted = parseNativeFormSubmissionRows(submissionResponse) ?: return null
        if (!valid()) return null
        // This second page read has to keep the first snapshot's baseline, checked below.
        val secondPageResponse = page(formFirst.pageId, ::valid)
        if (denied(secondPageResponse)) return null
        val secondSnapshot = parseNativePageSlideSnapshot(
            secondPageResponse,
            p.workspaceId,
            formFirst.pageId,
            authority.actorId
        ) ?: run {
            if (secondPageResponse.isSuccess) writes.deny(read)
            return null
        }
        if (secondSnapshot.baseline != firstSnapshot.baseline) return null
        // The source is built only from the second reads, after both pairs have been compared.
        val source = nativeFormSource(
            secondForm,
            secondSnapshot,
            submitted
        ) ?: return null
        writes.source(read, secondSnapshot.original)
        val evidence = NativeFormEvidence(
            ticket = read,
            leaseId = command?.id,
            formId = selected,
            source = source,
            unavailable = false,
            submissionsRead = true
        )
        val dispatchLease = if (
            review &&
            command != null &&
            selected == command.source.detail.id
        ) {
            writes.review(read, secondSnapshot.original, null, false)
        } else null
        val result = if (
            read.requirement != null &&
            !review &&
            command != null
        ) {
            writes.completeForm(evidence, command)
        } else null
        if (result != null && command != null) {
            synchronized(this) { commands.remove(command.id) }
        }
        return NativeFormRead(evidence, dispatchLease, result)
    }

    // `runCatching` turns each failed `require` into null. The checks are, in order: the
    // presentation is current, the actor owns the page, the page's original is unchanged, no lease
    // is held and the action is allowed.
    fun stage(
        p: NativePagePresentation,
        source: NativeFormSource,
        action: String,
        patch: JSONObject? = null,
        submissionId: String? = null,
        draft: NativeFormDraft? = null
    ): NativeFormCommand? = runCatching {
        require(writes.current(p))
        val actor = writes.actor(p)
        require(actor?.actorId == source.page.actorId)
        require(writes.original(p, source.detail.pageId) == source.page.original)
        // No other write may hold the lease.
        require(!writes.hasLease())
        require(action in setOf("save", "publish", "unpublish", "delete", "retry"))
        // A save must carry the parked draft, restore it, and send a patch whose normalized JSON
        // equals the draft's patch; any other action is refused while a draft is parked.
        val parked = drafts.parked(source)
        if (action == "save") {
            require(
                draft != null &&
                    parked == draft &&
                    drafts.restore(source, draft)
            )
            require(nativeFormJson(nativeFormChangedPatch(source, requireNotNull(patch))) ==
                nativeFormJson(nativeFormDraftPatch(source, draft)))
        } else {
            require(parked == null) {
                "Restore or discard the privately retained edit before another Form change."
            }
        }
        // `singleOrNull` returns null for zero or several matches, so a retry needs exactly one
        // submission with this id whose `retryable` flag is true.
        val retry = if (action == "retry") {
            requireNotNull(source.submissions?.singleOrNull { submission ->
                submission.id == submissionId &&
                    submission.notification.opt("retryable") == true
            })
        } else null
        // Two separate random UUIDs are made, one for the command id and one for `leaseId`.
        val command = NativeFormCommand(
            id = UUID.randomUUID().toString(),
            action = action,
            source = source,
            patch = if (action == "save") requireNotNull(patch) else null,
            submission = retry,
            key = UUID.randomUUID().toString(),
            draftId = draft?.id,
            draftRevision = draft?.revision
        )
        // The claim comes before storing, so a failed claim leaves no entry in `commands`.
        require(writes.claim(p, command.lease()))
        synchronized(this) { commands[command.id] = command }
        command
    }.getOrNull()

    fun execute(
        p: NativePagePresentation,
        command: NativeFormCommand,
        recovering: Boolean = false,
        current: () -> Boolean = { true }
    ): ApiResponse {
        // Identity (`===`) is required: an equal copy of the command, or one already removed, is
        // refused.
        val lease = synchronized(this) { commands[command.id] }?.takeIf { it === command }?.lease()
            ?: return refused("Read the exact original Form request.")
        // Runs in `finally` on every path. When not recovering and the presentation is the same,
        // it reports the lease as never sent and drops the command once the interlock no longer
        // owns the lease.
        fun finish() {
            if (!recovering && writes.samePresentation(p)) {
                writes.neverSent(lease)
                if (!writes.owned(lease)) synchronized(this) { commands.remove(command.id) }
            }
        }
        try {
            if (writes.held(p)?.id != lease.id) {
                return refused("Authorize the exact original Form presentation before dispatch.")
            }
            if (!current()) {
                return refused("The Form presentation changed before dispatch.")
            }
            // `followOriginal = false` keeps the reload on the command's own Form id, even if
            // another command is held.
            val latest = load(
                p,
                command.source.detail.id,
                current = current,
                followOriginal = false
            )?.source
                ?: return refused(
                    "The original Form source could not be verified. Keep the original request."
                )
            // The reloaded source must still match the command, under the rules selected by
            // `recovering`.
            if (!current() || !command.sourceMatches(latest, recovering)) {
                return refused(
                    "The original Form/Page creation or reviewed source changed. No request was sent."
                )
            }
            val result = pages.execute(p, lease, recovering, current)
            // Drafts are updated only when the summary for `p` has this lease's id and the phase
            // "acknowledged".
            if (writes.summary(p)?.id == lease.id &&
                writes.summary(p)?.phase == "acknowledged"
            ) {
                drafts.acknowledged(command)
            }
            return result
        } finally {
            finish()
        }
    }

    // Succeeds only when the held lease's id equals the command id and `neverSent` accepts the
    // lease; only then is the command removed.
    fun discard(
        p: NativePagePresentation,
        command: NativeFormCommand
    ): Boolean {
        val lease = writes.held(p)?.takeIf { it.id == command.id }
        if (lease == null || !writes.neverSent(lease)) return false
        synchronized(this) { commands.remove(command.id) }
        return true
    }
}
