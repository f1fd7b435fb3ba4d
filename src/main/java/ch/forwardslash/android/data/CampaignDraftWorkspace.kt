/*
 * Holds one campaign draft-preparation session and runs the reads and writes behind it. A
 * presenter gets a token from open, which reserves a preparation anchor from the builder workspace
 * and restores or creates the draft input. Every later call passes that token and has no effect
 * unless that presenter is still shown. load, preview and reviewRelease go through start, which
 * marks the session busy and builds a guard that fails once epoch, access, anchor, lifetime or
 * builder ownership change. prepare, recover and reviewRelease issue a review ticket that confirm
 * must get back, and confirm is the only path that posts the generation command reserved with the
 * page interlock.
 */
package ch.forwardslash.android.data

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

internal class CampaignDraftWorkspace(
    private val builder: CampaignBuilderWorkspace,
    private val pages: NativePageWriteInterlock,
    private val get: (String, () -> Boolean, NativeTeamChatResponseEligibility) -> ApiResponse,
    private val post: (String, String?, String?, () -> Boolean, () -> Boolean, NativeTeamChatResponseEligibility, ((ApiResponse) -> Boolean)?) -> ApiResponse,
    private val captureLifetime: () -> () -> Boolean,
    private val uuid: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Bumped by emit on every state change, so observers of changes only need to react to a new
    // value; the number itself carries no meaning.
    private val updates = MutableStateFlow(0L)
    val changes: StateFlow<Long> = updates
    private var presenter: String? = null
    private var visible = false
    // Incremented by open, visibility, close, start and confirm; guards capture it, so any of
    // these makes an in-flight attempt's guard fail and its result get dropped.
    private var epoch = 0L
    // Incremented when an eligibility publication is invalidated or membership is refused; like
    // epoch, this fails every guard captured before the change.
    private var access = 0L
    private var anchor: CampaignPreparationAnchor? = null
    // Keeps the last anchor and input after close, so a later open with a matching anchor restores
    // the unsaved edits.
    private var parked: Pair<CampaignPreparationAnchor, CampaignDraftInput>? = null
    private var input: CampaignDraftInput? = null
    // Incremented on each accepted edit; reviewRevision records its value when a ticket is issued,
    // and confirm refuses a ticket once the two differ.
    private var revision = 0L
    private var preview: CampaignRecipientPreview? = null
    private var drafts: CampaignGeneratedDrafts? = null
    private var review: CampaignDraftReview? = null
    private var reviewRevision = 0L
    // The single tracked generation command. Unsent commands are dropped on open, visibility
    // change, close and cancel; sent ones stay until a receipt or a release is resolved by load.
    private var command: CampaignGenerationCommand? = null
    private var terminal: NativeTeamChatResponsePublication? = null
    private var error: String? = null
    private var message: String? = null
    private var busy = false
    // Defaults to false, so view shows nothing before open; replaced by the lifetime captured in
    // open, start and confirm.
    private var readGuard: () -> Boolean = { false }
    // Starts true, so confirm refuses generation until a successful load or preview records an
    // authority whose supportActive is false.
    private var support = true
    private var authorized = false
    // Identity read by reviewRelease, or null when the campaign answered 404 then; load compares
    // later reads against it once the command is released.
    private var releaseIdentity: String? = null
    private var memberVerified = false

    // Synchronized so that concurrent emits never lose an increment.
    @Synchronized private fun emit() { updates.value += 1L }
    // True only for the current presenter token while it is visible; a stale token from an earlier
    // open always fails.
    @Synchronized private fun shown(owner: String) = presenter == owner && visible

    // Needs both ids to match the stored anchor and the builder to still name this session as the
    // preparation owner.
    @Synchronized fun retainedFor(workspace: String, campaign: String) =
        anchor?.scope?.workspaceId == workspace && anchor?.scope?.campaignId == campaign &&
            builder.ownsPreparation(this)

    // Returns null while busy or when no anchor can be reserved. If an anchor is already held,
    // only the same workspace and campaign may reopen it, and the new token replaces the old one,
    // so calls with the earlier token stop working.
    @Synchronized fun open(builderToken: String, workspace: String, campaign: String): String? {
        if (busy) return null
        val stored = anchor
        if (stored == null) {
            val created = builder.preparationAnchor(builderToken) ?: return null
            if (created.scope.workspaceId != workspace || created.scope.campaignId != campaign) return null
            // A failed reservation is still retired, so the builder keeps no preparation entry for
            // this session.
            if (!builder.reservePreparation(builderToken, created, this)) {
                builder.retirePreparation(this)
                return null
            }
            // Lifetime and ownership are checked again after reserving; on failure the reservation
            // is retired, because anchor has not yet been stored.
            if (!created.lifetime() || !builder.ownsPreparation(this)) {
                builder.retirePreparation(this)
                return null
            }
            anchor = created
            // A parked input is only reused for the same scope, campaign creation and saved baseline.
            input = parked?.takeIf {
                it.first.scope.environment == created.scope.environment &&
                    it.first.scope.workspaceId == created.scope.workspaceId &&
                    it.first.scope.actorId == created.scope.actorId &&
                    it.first.scope.campaignId == created.scope.campaignId &&
                    it.first.identity == created.identity &&
                    it.first.source.baseline() == created.source.baseline()
            }?.second ?: CampaignDraftInput.from(created.source)
            // Cleared whether or not it matched, so a mismatched parked input can never be
            // restored later.
            parked = null
        } else if (!retainedFor(workspace, campaign)) return null
        readGuard = captureLifetime()
        if (!readGuard()) return null
        // An unsent command left by an earlier presenter is retired before the token changes. The
        // epoch bump makes guards from earlier attempts fail.
        retireUnsent(); val token = uuid(); presenter = token; visible = true; epoch += 1L
        authorized = false; memberVerified = false; preview = null; drafts = null; review = null
        terminal = null; error = null; emit(); return token
    }

    // Ignored for other tokens or when the value is unchanged. Hiding and showing both clear
    // authorization and derived results, so a new load or preview is needed before editing.
    @Synchronized fun visibility(t: String, value: Boolean) {
        if (presenter != t || visible == value) return
        visible = value; epoch += 1L; retireUnsent(); authorized = false; memberVerified = false
        preview = null; drafts = null; review = null; error = null; emit()
    }

    // Refused while busy. After retireUnsent only a sent command can remain; in that case the
    // anchor stays, so a reopen of the same campaign keeps tracking it. Otherwise the anchor and
    // input are parked and the preparation retired.
    @Synchronized fun close(t: String): Boolean {
        if (presenter != t || busy) return false
        visible = false; presenter = null; epoch += 1L; retireUnsent()
        if (command == null) parkAndRetire()
        authorized = false; memberVerified = false; preview = null; drafts = null; review = null
        error = null; emit(); return true
    }

    // Only commands not yet marked sent are dropped from the page interlock; sent ones stay
    // tracked.
    private fun retireUnsent() {
        command?.takeIf { !it.sent }?.let { command = null; pages.retireCampaignGeneration(it) }
    }

    // The anchor is handed back to the builder only when membership was verified in this session
    // and the read lifetime still holds, with its lifetime replaced by that readGuard; otherwise
    // the builder receives null.
    private fun parkAndRetire() {
        val campaign = anchor; val source = input
        if (campaign != null && source != null) parked = campaign to source
        val retired = campaign?.takeIf { authorized && memberVerified && readGuard() }
            ?.copy(lifetime = readGuard)
        anchor = null; input = null; builder.retirePreparation(this, retired)
    }

    // Replays are only offered within six days of the original command.
    private fun replayWindow(value: CampaignGenerationCommand): Boolean {
        // The limit is 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms. A negative age, from a clock that
        // moved back, also falls outside, so no replay is offered.
        val age = now() - value.createdAt
        return age in 0 until 6L * 24 * 60 * 60 * 1_000
    }

    // The full view needs the shown token, an anchor, a live lifetime and authorization. The fifth
    // argument is true only when not busy, support is inactive and no command exists. Otherwise a
    // reduced view is built: unresolved and released states and the error appear only after
    // membership was verified in this session, and terminal only while the stored publication is
    // current.
    @Synchronized fun view(t: String): CampaignDraftView {
        val live = anchor
        val verified = shown(t) && readGuard() && memberVerified
        val shown = shown(t)
        val pending = command
        return if (shown && live != null && readGuard() && authorized) CampaignDraftView(input,
            preview, drafts, busy, !busy && !support && pending == null, pending != null && pending.sent &&
                pending.receipt == null && !pending.released,
            pending?.receipt != null || pending?.released == true, review, error, message,
        ) else CampaignDraftView(
            busy = shown && busy,
            held = verified && pending != null && pending.sent && pending.receipt == null &&
                !pending.released,
            needsRead = verified && (pending?.receipt != null || pending?.released == true),
            error = if (verified) error else null,
            expired = shown && terminal?.current?.invoke() == true,
        )
    }

    // Null unless a terminal publication is current for a shown token. The returned closure turns
    // false once the token is hidden, a different publication is stored or this one stops being
    // current.
    @Synchronized fun expiryGuard(t: String): (() -> Boolean)? =
        terminal?.takeIf { shown(t) && it.current() }?.let { published ->
            { synchronized(this) { shown(t) && terminal === published && published.current() } }
        }

    // Works as a compare-and-set: a caller holding a stale input gets false. Oversized fields
    // throw IllegalArgumentException instead of returning false. The revision bump makes any
    // issued ticket unusable in confirm; drafts are kept but the preview must be redone.
    @Synchronized fun edit(t: String, expected: CampaignDraftInput, next: CampaignDraftInput) =
        if (view(t).writable && input == expected) {
            require(next.csv.length <= 2_000_000 && next.content.length <= 4_000_000 &&
                next.segments.length <= 2_000_000)
            input = next; revision += 1; preview = null; review = null; error = null; emit(); true
        } else false

    // requireNotNull throws IllegalArgumentException when no anchor is held; callers reach it
    // inside try blocks, so this surfaces as an error message.
    private fun base() = "/api/campaigns/${requireNotNull(anchor).scope.campaignId}"

    // When publish returns an invalidated publication, it is stored as terminal, authorization is
    // cleared and access is bumped, which fails every guard captured before. The result is true
    // only if the guard holds and the publication is current; a null publication yields false.
    private fun eligible(current: () -> Boolean) = NativeTeamChatResponseEligibility { _, publish ->
        synchronized(this) {
            current() && publish()?.also {
                if (it.invalidated) { terminal = it; authorized = false; memberVerified = false
                    preview = null; drafts = null; review = null; error = null; access += 1; emit() }
            }?.current?.invoke() == true
        }
    }

    private fun read(path: String, current: () -> Boolean): ApiResponse {
        // Checked both before and after the request, so a response arriving after the session
        // changed throws IllegalStateException instead of being used.
        check(current())
        val response = get(path, current, eligible(current))
        check(current())
        return response
    }

    // Fails when no authority is found, or when a write is requested while support is active. It
    // then clears authorization and bumps access, but only if the guard still holds, and throws
    // IllegalStateException with the membership message.
    private fun auth(campaign: CampaignPreparationAnchor, current: () -> Boolean, write: Boolean) =
        checkNotNull(nativeWorkspaceAuthority(
            read("/api/auth/me", current), campaign.scope.workspaceId, campaign.scope.actorId,
        )?.takeUnless { write && it.supportActive }?.also {
            synchronized(this) { check(current()); memberVerified = true }
        }) {
            synchronized(this) { if (current()) {
                authorized = false; memberVerified = false; access += 1; preview = null; drafts = null
                review = null; error = null; emit()
            } }
            "Current active campaign membership is required."
        }

    private fun identity(response: ApiResponse, anchor: CampaignPreparationAnchor): String {
        val campaign = campaignDraftEnvelope(response).getJSONObject("campaign")
        // The campaign id and tenantId must match the anchor's scope.
        require(campaign["id"] == anchor.scope.campaignId && campaign["tenantId"] == anchor.scope.workspaceId)
        campaignDate(campaign["createdAt"])
        // createdAt is passed through campaignDate, whose result is discarded. The identity string
        // is built from id, tenantId and createdAt, so two reads compare equal only when all three
        // match.
        return campaignStable(JSONObject().put("id", campaign["id"]).put("tenantId", campaign["tenantId"]).put("createdAt", campaign["createdAt"]))
    }

    private fun saved(campaign: CampaignPreparationAnchor, current: () -> Boolean, exact: Boolean): CampaignBuilderDraft {
        // Checks that the original campaign creation is still there before trusting its builder
        // data.
        require(identity(read(base(), current), campaign) == campaign.identity) {
            "The original campaign was replaced."
        }
        val parsed = CampaignBuilderDraft.parse(campaignDraftEnvelope(
            read("${base()}/builder", current),
        ), campaign.scope.campaignId)
        // With exact set, the saved baseline must equal the one captured in the anchor; replay
        // passes false.
        if (exact) require(parsed.baseline() == campaign.source.baseline()) {
            "The saved campaign changed. Close preparation and refresh before another preview."
        }
        return parsed
    }

    private fun finishRead(campaign: CampaignPreparationAnchor, current: () -> Boolean, write: Boolean): NativeWorkspaceAuthority {
        // Membership is read first and the campaign identity is checked after it, so both bracket
        // the preceding reads.
        val authority = auth(campaign, current, write)
        require(identity(read(base(), current), campaign) == campaign.identity) {
            "Campaign creation changed during this read."
        }
        return authority
    }

    // Begins a busy operation and returns a guard that holds only for this attempt.
    private fun start(t: String): Pair<CampaignPreparationAnchor, () -> Boolean>? = synchronized(this) {
        // Captures a fresh lifetime and returns null if the token is not shown, another operation
        // is running, the lifetime has ended or the builder no longer owns this session. The guard
        // pins this epoch, the access generation and the exact anchor object, so open, visibility,
        // close, another start or an access bump all end the attempt.
        val live = anchor ?: return null
        val captured = captureLifetime()
        if (!shown(t) || busy || !captured() || !builder.ownsPreparation(this)) return null
        readGuard = captured; epoch += 1L; val value = epoch; val generation = access
        busy = true; authorized = false; memberVerified = false; preview = null; drafts = null
        review = null; error = null
        val guard = { synchronized(this) {
            shown(t) && epoch == value && access == generation && anchor === live &&
                captured() && builder.ownsPreparation(this)
        } }
        emit()
        // Checked once more after emit; on failure busy is dropped so the session is not left
        // stuck.
        if (!guard()) { busy = false; return null }
        live to guard
    }

    // Reads membership and identity, then the builder and email drafts, then membership and
    // identity again; drafts are accepted only if both identity reads agree. When the command was
    // released while the campaign was at 404, both reads must still be 404 and nothing is loaded.
    fun load(t: String) {
        val (campaign, guard) = start(t) ?: return
        val pending = synchronized(this) { command }
        try {
            auth(campaign, guard, false)
            val before = read(base(), guard)
            val released = pending?.released == true && releaseIdentity == null
            // A released command is compared against the identity seen by reviewRelease; otherwise
            // against the anchor's original identity.
            val previous = if (pending?.released == true) releaseIdentity else campaign.identity
            if (released) require(
                before.status == 404 && before.errorCode.equals("not_found", true),
            ) else require(identity(before, campaign) == previous) {
                "Campaign creation changed. Review an explicit tracking release."
            }
            val loaded = if (released) null else {
                // The builder draft's parsed value is discarded; the block yields the parsed email
                // drafts.
                CampaignBuilderDraft.parse(campaignDraftEnvelope(read("${base()}/builder", guard)), campaign.scope.campaignId)
                parseCampaignGeneratedDrafts(read("${base()}/emails?status=draft", guard), campaign.scope.campaignId)
            }
            val finalAuthority = auth(campaign, guard, false)
            val after = read(base(), guard)
            if (released) require(after.status == 404 && after.errorCode.equals("not_found", true)
            ) else require(identity(after, campaign) == previous)
            synchronized(this) {
                check(guard())
                authorized = true
                support = finalAuthority.supportActive
                drafts = loaded
                // A command with a receipt or a confirmed release ends tracking here, after a full
                // bracketed read. The check requires the page interlock to still own it before it
                // is retired.
                pending?.takeIf { command === it && (it.receipt != null || it.released) }?.let {
                    check(pages.ownsCampaignGeneration(it))
                    command = null
                    pages.retireCampaignGeneration(it)
                    message = "Tracking completed after a separate current-source read. Drafts below may include other work."
                }
                emit()
            }
        } catch (e: Exception) {
            // Failures are shown only while the guard holds; results of stale attempts are dropped
            // without a message.
            synchronized(this) { if (guard()) { error = e.message ?: "Could not read campaign drafts."; emit() } }
        } finally {
            synchronized(this) { busy = false; emit() }
        }
    }

    // Sends two recipient requests: one built from the selectors, then one listing the dry run's
    // recipients explicitly. Both must resolve the same audience, and the saved baseline must
    // equal the anchor's before and after.
    fun preview(t: String) {
        val (campaign, guard) = start(t) ?: return
        // Input and revision are snapshotted so an edit made during the requests discards the
        // result.
        val basis = synchronized(this) { input!! }
        val attempt = synchronized(this) { revision }
        try {
            check(command == null)
            auth(campaign, guard, false); saved(campaign, guard, true)
            val selectors = post("${base()}/recipients", campaignStable(campaignRecipientRequest(campaign.source, basis)), null, guard, guard, eligible(guard), null)
            check(guard())
            val dryRun = parseCampaignRecipientPreview(selectors)
            val explicit = post("${base()}/recipients", campaignStable(campaignExplicitRecipientRequest(campaign.source, basis, dryRun)), null, guard, guard, eligible(guard), null)
            check(guard())
            val result = parseCampaignRecipientPreview(explicit)
            // If the explicit list resolves even one recipient different from the selector dry
            // run, the preview fails and nothing is stored.
            require(dryRun.audience() == result.audience()) { "The resolved audience changed. Preview again; no generation request was sent." }
            saved(campaign, guard, true)
            val finalAuthority = finishRead(campaign, guard, false)
            synchronized(this) {
                // The input must still be the snapshotted one; otherwise the preview describes an
                // outdated draft.
                check(guard() && revision == attempt && input == basis)
                preview = dryRun; authorized = true; support = finalAuthority.supportActive; emit()
            }
        } catch (e: Exception) {
            synchronized(this) { if (guard()) { error = e.message ?: "Could not preview the complete audience."; emit() } }
        } finally {
            synchronized(this) { busy = false; emit() }
        }
    }

    // Runs entirely under the lock and makes no request. It builds a command with a fresh key and
    // creation time, reserves it with the page interlock and issues a generate ticket tied to the
    // current revision.
    @Synchronized fun prepare(t: String): CampaignDraftReview? {
        var made: CampaignGenerationCommand? = null
        return runCatching {
            check(view(t).writable)
            val campaign = anchor!!
            val result = preview ?: throw IllegalStateException("Preview the complete saved audience first.")
            val basis = input!!
            val body = campaignGenerationBody(campaign.source, basis, result)
            val created = CampaignGenerationCommand(campaign, basis, result, body, uuid(), now())
            made = created
            command = created
            // Reservation fails while another Page/Form request holds the interlock; onFailure
            // then retires the new command.
            check(pages.reserveCampaignGeneration(created)) {
                "Finish the original Page/Form request before generating campaign drafts."
            }
            check(shown(t) && anchor === campaign && command === created && readGuard() &&
                builder.ownsPreparation(this) && pages.ownsCampaignGeneration(created))
            reviewRevision = revision
            CampaignDraftReview(uuid(), "generate", "${result.count} eligible; ${result.counts["excluded"]} excluded. Sender: ${basis.sender}. Generate draft emails using the complete reviewed segment content. This does not approve or send. Recipient Pages may be created when content uses page_url. The original request/key will remain retained if unconfirmed.").also {
                review = it; emit()
            }
        }.onFailure { e ->
            made?.let { pending ->
                if (command === pending && !pending.sent) {
                    command = null; pages.retireCampaignGeneration(pending)
                    if (!visible) parkAndRetire()
                }
            }
            if (shown(t)) { error = e.message; emit() }
        }.getOrNull()
    }

    // Refused while busy. Clears the ticket; an unsent command is retired, while a sent one stays
    // tracked.
    @Synchronized fun cancelReview(t: String) {
        if (!shown(t) || busy) return
        val pending = command
        review = null
        if (pending?.sent == false) { command = null; pages.retireCampaignGeneration(pending) }
        emit()
    }

    // Offered only for a sent command with no receipt, not released and inside the replay window.
    // The ticket is bound to the current revision like a generate ticket.
    @Synchronized fun recover(t: String): CampaignDraftReview? {
        val value = command ?: return null
        if (!shown(t) || busy || !authorized || !readGuard() ||
            !value.sent || value.receipt != null || value.released || !replayWindow(value)
        ) return null
        review = CampaignDraftReview(uuid(), "replay", "Replay only the original exact generation body/key. Its outcome is unknown; current counts do not establish absence. This never sends email.")
        reviewRevision = revision; emit()
        return review
    }

    // For a sent command, reads identity, the builder and email drafts, then membership and
    // identity again. It stores the identity it observed, or null on 404, and issues a release
    // ticket. Confirming that ticket marks the command released, and a later load must see the
    // same identity again before it drops the command.
    fun reviewRelease(t: String) {
        val (campaign, guard) = start(t) ?: return
        val pending = synchronized(this) { command }
        try {
            check(pending?.sent == true)
            auth(campaign, guard, false)
            val before = read(base(), guard)
            val unavailable = before.status == 404 && before.errorCode.equals("not_found", true)
            val observed = if (unavailable) null else identity(before, campaign)
            if (!unavailable) {
                CampaignBuilderDraft.parse(campaignDraftEnvelope(read("${base()}/builder", guard)), campaign.scope.campaignId)
                parseCampaignGeneratedDrafts(read("${base()}/emails?status=draft", guard), campaign.scope.campaignId)
            }
            auth(campaign, guard, false)
            val after = read(base(), guard)
            if (unavailable) require(after.status == 404 && after.errorCode.equals("not_found", true)
            ) else require(identity(after, campaign) == observed)
            synchronized(this) {
                check(guard() && command === pending)
                authorized = true
                releaseIdentity = observed
                reviewRevision = revision
                review = CampaignDraftReview(
                    uuid(),
                    "release",
                    "Release local tracking only. The original generation may have committed; " +
                        "these reads prove no outcome or caused rows. " +
                        (if (unavailable) {
                            "Campaign is currently unavailable."
                        } else if (observed != campaign.identity) {
                            "A replacement campaign creation was observed."
                        } else {
                            "The original campaign creation was read."
                        }) + " Another separately begun read is required.",
                )
                emit()
            }
        } catch (e: Exception) {
            synchronized(this) {
                if (guard()) {
                    error = e.message
                    emit()
                }
            }
        } finally {
            synchronized(this) {
                busy = false
                emit()
            }
        }
    }

    // Under the lock the ticket must be the exact review object, unchanged since its revision,
    // with the command still owned by the page interlock. A release ticket only updates local
    // state. Generate and replay then also need inactive support, no receipt, no release and the
    // replay window before any request is made.
    fun confirm(t: String, ticket: CampaignDraftReview) {
        val command: CampaignGenerationCommand
        val captured: () -> Boolean
        val started: Long
        val generation: Long
        synchronized(this) {
            command = this.command ?: return
            if (
                !shown(t) ||
                busy ||
                !authorized ||
                !readGuard() ||
                review !== ticket ||
                reviewRevision != revision ||
                !pages.ownsCampaignGeneration(command)
            ) {
                return
            }
            if (ticket.kind == "release") {
                command.released = true
                review = null
                preview = null
                drafts = null
                authorized = false
                message = "Tracking released locally; read current source separately."
                emit()
                return
            }
            if (
                support ||
                command.receipt != null ||
                command.released ||
                !replayWindow(command) ||
                ticket.kind !in setOf("generate", "replay")
            ) {
                return
            }
            captured = captureLifetime()
            if (!captured()) return
            readGuard = captured
            busy = true
            epoch += 1L
            started = epoch
            generation = access
            error = null
            emit()
        }
        // Unlike the start guard, this one also requires the ticket to still be the current review
        // and this command to still be tracked.
        val guard = {
            synchronized(this) {
                shown(t) && epoch == started && access == generation &&
                    this.command === command && captured() &&
                    builder.ownsPreparation(this) &&
                    pages.ownsCampaignGeneration(command) && review === ticket
            }
        }
        // Still holds after the presenter is gone, so a confirmed send can be recorded.
        val eligibilityGuard = {
            synchronized(this) {
                // Omits the presenter, epoch and ticket checks, so it keeps holding after a close
                // or a new review.
                this.command === command && captured() &&
                    access == generation && builder.ownsPreparation(this) &&
                    pages.ownsCampaignGeneration(command)
            }
        }
        // Set only inside authorizeSend, together with command.sent, so local code knows whether
        // the request was allowed out.
        var sent = false
        // Marks the command as sent right before the generation request goes out.
        val authorizeSend = {
            synchronized(this) {
                // If the guard has already failed, the send is refused and the command stays
                // unsent, so finally retires it.
                if (!guard()) false else { command.sent = true; sent = true; true }
            }
        }
        try {
            auth(command.anchor, guard, true)
            // Replay skips the exact baseline check, because it resends the original body
            // regardless of later saves.
            saved(command.anchor, guard, ticket.kind == "generate")
            // Only a first generation repeats the explicit-recipient dry run; a replay sends the
            // stored body unchanged.
            if (ticket.kind == "generate") {
                val request = campaignExplicitRecipientRequest(
                    command.anchor.source,
                    command.input,
                    command.preview,
                )
                val recipientEligibility = eligible(guard)
                val dryRun = parseCampaignRecipientPreview(
                    post(
                        "${base()}/recipients",
                        campaignStable(request),
                        null,
                        guard,
                        guard,
                        recipientEligibility,
                        null,
                    ),
                )
                require(dryRun.audience() == command.preview.audience()) {
                    "Audience changed. No generation was sent; preview again."
                }
            }
            saved(command.anchor, guard, ticket.kind == "generate")
            finishRead(command.anchor, guard, true)
            // Once the send was authorized and the status is 200, a publication is still accepted
            // after the presenter guard failed, as long as eligibilityGuard holds.
            val generationEligibility = NativeTeamChatResponseEligibility { status, publish ->
                eligible { guard() || status == 200 && sent && eligibilityGuard() }.commit(status, publish)
            }
            // After the presenter is gone, a response counts as valid only if it parses as a
            // receipt for this exact body.
            val validateReceipt: (ApiResponse) -> Boolean = { response ->
                guard() || sent && eligibilityGuard() &&
                    campaignGenerationReceipt(response, command.body) != null
            }
            val receipt = campaignGenerationReceipt(
                post(
                    "${base()}/drafts",
                    command.body,
                    command.key,
                    guard,
                    authorizeSend,
                    generationEligibility,
                    validateReceipt,
                ),
                command.body,
            )
            synchronized(this) {
                // The receipt is recorded even when the presenter has moved on, so a later load
                // can end tracking; the visible message is updated only while the guard holds.
                if (sent && eligibilityGuard() && receipt != null) command.receipt = receipt
                if (guard()) {
                    review = null
                    preview = null
                    drafts = null
                    if (command.receipt != null) {
                        val acknowledged = command.receipt!!
                        // A receipt whose created value is 12 yields "12 draft creation
                        // acknowledged…".
                        message =
                            "${acknowledged.created} draft creation acknowledged. Read " +
                                "current drafts separately; generation will not replay."
                    } else {
                        error = "Generation is unconfirmed. Keep the exact original " +
                            "request/key for review."
                    }
                    emit()
                }
            }
        } catch (e: Exception) {
            synchronized(this) {
                if (guard()) {
                    // An exception does not clear command.sent, so a sent command stays tracked
                    // for recover or reviewRelease.
                    error = e.message ?: "Generation remains unconfirmed."
                    review = null
                    emit()
                }
            }
        } finally {
            synchronized(this) {
                // Drops only a command that never reached authorizeSend, for example after a
                // failed membership or audience check; sent commands are kept.
                if (!command.sent && this.command === command) {
                    this.command = null
                    pages.retireCampaignGeneration(command)
                }
                busy = false
                emit()
            }
        }
    }
}
