/*
 * Keeps local drafts for Page edits (kind conversion, video settings, theme, booking) and turns
 * them into single write leases held by the `writes` interlock, then reads, sends and completes
 * those leases. Each begin call parks at most one draft per scope string, built from the
 * workspace, actor, Page id, Page creation time and, where relevant, the row. Each stage call
 * checks that the draft still captures the command exactly, claims a lease and freezes the command
 * in a per-family map keyed by lease id. `execute` re-checks authority and the source Page before
 * `transport` sends anything. `load` later reads the Page, completes the held lease with a
 * terminal receipt and lets the finish helpers drop the frozen command and its draft. Draft and
 * command maps are guarded by this object's monitor, so the calls must run in the order begin,
 * stage, execute, load.
 */
package ch.forwardslash.android.data

import java.util.UUID

import org.json.JSONObject

/**
 * Every injected call takes a liveness predicate that the call can consult, and callers re-check
 * it after the call returns. By default `initialSource` accepts, `meetingChoices` returns status 0
 * with no body, and `bookingLifetime` hands out a lifetime that is always live.
 */
class NativePageWorkspace(
    val writes: NativePageWriteInterlock,
    private val profile: ((() -> Boolean) -> ApiResponse),
    private val page: ((String, (() -> Boolean)) -> ApiResponse),
    private val document: ((String, (() -> Boolean)) -> ApiResponse),
    private val pages: ((() -> Boolean) -> ApiResponse),
    private val validation: ((String, (() -> Boolean)) -> ApiResponse),
    private val transport: ((NativePageWriteLease, (() -> Boolean), (() -> Boolean)) -> ApiResponse),
    private val initialSource: ((NativePageWriteLease, ApiResponse?, (() -> Boolean)) -> NativePageInitialCheck) = { _, _, _ -> NativePageInitialCheck(true) },
    private val meetingChoices: ((() -> Boolean) -> ApiResponse) = { ApiResponse(0, null) },
    private val bookingLifetime: () -> (() -> Boolean) = { { true } }
) {
    // Parked kind drafts keyed by `kindScope`, so there is at most one draft for each actor, Page
    // creation and row.
    private val kindDrafts = mutableMapOf<String, NativePageKindDraft>()
    // Frozen kind commands keyed by lease id. `stageKind` clears the map before inserting, so
    // after a successful stage it holds only the command for the current lease.
    private val kinds = mutableMapOf<String, NativePageKindCommand>()
    // Joins six identity fields with "|". For example, workspace w1, actor a1, Page p1 created at
    // t0 and row r1 created at t1 give "w1|a1|p1|t0|r1|t1". A recreated Page or row with the same
    // id therefore gets a different key.
    private fun kindScope(source: NativePageKindSource, target: NativePageSlideRow): String = listOf(
        source.snapshot.original.workspaceId,
        source.snapshot.actorId,
        source.snapshot.original.id,
        source.snapshot.original.createdAt,
        target.id,
        target.createdAt
    ).joinToString("|")

    @Synchronized
    fun parkedKind(p: NativePagePresentation, source: NativePageKindSource, target: NativePageSlideRow): NativePageKindDraft? {
        // The draft is visible only while the interlock's current actor and workspace match the
        // snapshot, and while its recorded original for this Page equals the snapshot's original.
        val authority = writes.actor(p)
        if (authority == null || authority.actorId != source.snapshot.actorId ||
            authority.workspaceId != source.snapshot.original.workspaceId ||
            writes.original(p, source.snapshot.original.id) != source.snapshot.original
        ) return null
        // An expired draft is not returned but stays in the map. A later `beginKind` overwrites it
        // under the same key.
        return kindDrafts[kindScope(source, target)]?.takeIf { it.lifetime() }
    }

    @Synchronized
    fun beginKind(p: NativePagePresentation, source: NativePageKindSource, target: NativePageSlideRow): NativePageKindDraft? {
        // The destination comes from the target row's conversion. A row that has no conversion
        // yields null, and no draft is parked.
        val destination = nativePageKindConversion(target)?.type ?: return null
        return beginKind(p, source, target, destination)
    }

    @Synchronized
    fun beginKind(
        p: NativePagePresentation,
        source: NativePageKindSource,
        target: NativePageSlideRow,
        destination: String
    ): NativePageKindDraft? {
        // No draft can be started while any write lease is held.
        if (writes.hasLease()) return null
        if (writes.actor(p)?.actorId != source.snapshot.actorId ||
            writes.actor(p)?.workspaceId != source.snapshot.original.workspaceId ||
            writes.original(p, source.snapshot.original.id) != source.snapshot.original
        ) return null
        // A live parked draft is reused only when it targets the same destination type. Otherwise
        // the result is null and the parked draft is left in place, so a different destination
        // needs `discardKind` first.
        parkedKind(p, source, target)?.let {
            return it.takeIf { draft -> draft.conversion.type == destination }
        }
        // If the draft constructor throws, the result is null and nothing is stored.
        val draft = runCatching {
            NativePageKindDraft(source, target, destination, bookingLifetime())
        }.getOrNull() ?: return null
        kindDrafts[kindScope(source, target)] = draft
        return draft
    }

    @Synchronized
    fun discardKind(
        p: NativePagePresentation,
        draft: NativePageKindDraft,
        expected: Long,
        actual: NativePageKindSource
    ): Boolean {
        // `expected` works as an optimistic revision check: a draft edited since the caller last
        // saw it cannot be discarded.
        if (writes.hasLease() || !draft.lifetime() || draft.revision != expected) return false
        // Besides the actor and workspace, the freshly read source must still be the same Page
        // creation. The target row must also appear exactly once with its original `createdAt`, so
        // a row that was deleted or recreated blocks the discard.
        if (writes.actor(p)?.actorId != draft.snapshot.actorId ||
            writes.actor(p)?.workspaceId != draft.snapshot.original.workspaceId ||
            writes.original(p, actual.snapshot.original.id) != actual.snapshot.original ||
            actual.snapshot.actorId != draft.snapshot.actorId ||
            !sameNativePageCreation(actual.snapshot.original, draft.snapshot.original) ||
            actual.snapshot.rows.singleOrNull { it.id == draft.target.id }?.createdAt != draft.target.createdAt
        ) return false
        val key = kindScope(draft.source, draft.target)
        // Compares identity, so a different draft object parked under the same key is never
        // removed by a stale reference.
        if (kindDrafts[key] !== draft) return false
        kindDrafts.remove(key)
        return true
    }

    /** Claims a write lease only when the parked draft still captures exactly this command. */
    @Synchronized
    fun stageKind(
        p: NativePagePresentation,
        command: NativePageKindCommand
    ): NativePageWriteLease? {
        val authority = writes.actor(p) ?: return null
        // The draft is found by the command's own source and target. Its id and revision must
        // match those the command was built from.
        val draft = kindDrafts[kindScope(command.source, command.target)] ?: return null
        if (!draft.lifetime() || draft.id != command.draftId || draft.revision != command.draftRevision ||
            authority.actorId != command.snapshot.actorId ||
            authority.workspaceId != command.snapshot.original.workspaceId ||
            writes.original(p, command.snapshot.original.id) != command.snapshot.original
        ) return null
        // The capture is taken at the draft's current revision. Its body and baseline must equal
        // the command's, so an edited draft or a rebased command gets no lease.
        val capture = draft.capture(draft.revision) ?: return null
        if (capture.body != command.body || capture.snapshot.baseline != command.snapshot.baseline) return null
        // The command's checks are passed as function references, so `execute` and completion call
        // back into this exact command.
        val lease = NativePageWriteLease(
            id = UUID.randomUUID().toString(),
            family = "kind-conversion",
            workspaceId = p.workspaceId,
            actorId = authority.actorId,
            original = command.snapshot.original,
            command = command.serialized,
            request = command.request,
            key = command.key,
            sourceCheck = command::source,
            affectedRead = command::affected,
            reviewLines = command.reviewLines,
            receipt = command::receipt
        )
        // The command is frozen only when the claim succeeds and the interlock then reports
        // ownership of this lease object.
        if (!writes.claim(p, lease) || !writes.owned(lease)) return null
        kinds.clear()
        kinds[lease.id] = command
        return lease
    }

    // Returns the interlock's terminal receipt only when the read is current and belongs to this
    // lease, the lease is still owned and held as the same object, and the phase allows
    // completion. Otherwise it returns null without side effects.
    private fun completeKind(
        read: NativePageRead,
        lease: NativePageWriteLease?,
        trustedSource: NativePageOriginal?,
        missing: Boolean,
        response: ApiResponse? = null
    ): String? = synchronized(this) {
        if (lease == null) return@synchronized null
        val command = kinds[lease.id] ?: return@synchronized null
        if (!writes.current(read) || !writes.owned(lease) ||
            read.requirement != lease.id ||
            writes.held(read.presentation) !== lease || (writes.summary(read.presentation)?.phase.let {
                if (it == "released") {
                    !((trustedSource != null && trustedSource.id == lease.pageId) || (trustedSource == null && missing))
                }
                else it != "acknowledged" || trustedSource == null ||
                    !sameNativePageCreation(lease.original, trustedSource) ||
                    response == null || !command.affected(response)
            })
        ) return@synchronized null
        // The draft is dropped only if its id and revision still equal those frozen in the
        // command. A draft edited after staging survives.
        val draftKey = kindScope(command.source, command.target)
        if (kindDrafts[draftKey]?.takeIf {
                it.id == command.draftId && it.revision == command.draftRevision
            } != null) kindDrafts.remove(draftKey)
        // The frozen command is removed only once completion produced a receipt and the interlock
        // no longer owns the lease.
        writes.complete(read, trustedSource, null, missing, response).also {
            if (it != null && !writes.owned(lease)) kinds.remove(lease.id)
        }
    }

    // Parked video drafts, keyed by the same six-field "|" scope as kind drafts.
    private val videoDrafts = mutableMapOf<String, NativePageVideoDraft>()
    private fun videoScope(source: NativePageSlideSnapshot, target: NativePageSlideRow): String =
        listOf(
            source.original.workspaceId, source.actorId, source.original.id,
            source.original.createdAt, target.id, target.createdAt
        ).joinToString("|")

    /** Returns the live parked draft for this Page row when the current actor still matches. */
    @Synchronized
    fun parkedVideo(p: NativePagePresentation, source: NativePageSlideSnapshot, target: NativePageSlideRow): NativePageVideoDraft? {
        val authority = writes.actor(p)
        if (authority == null || authority.actorId != source.actorId ||
            authority.workspaceId != source.original.workspaceId ||
            writes.original(p, source.original.id) != source.original
        ) return null
        return videoDrafts[videoScope(source, target)]?.takeIf { it.lifetime() }
    }

    /** Reuses a parked draft or starts a new local one; nothing is sent. */
    @Synchronized
    fun beginVideo(p: NativePagePresentation, source: NativePageSlideSnapshot, target: NativePageSlideRow): NativePageVideoDraft? {
        // Requires the current actor and the recorded original to match the snapshot before
        // reusing or creating a draft.
        if (writes.hasLease()) return null
        val authority = writes.actor(p)
        if (authority == null || authority.actorId != source.actorId ||
            writes.original(p, source.original.id) != source.original
        ) return null
        // Any live parked draft for this row is returned unchanged.
        parkedVideo(p, source, target)?.let { return it }
        val draft = runCatching {
            NativePageVideoDraft(source, target, bookingLifetime())
        }.getOrNull() ?: return null
        videoDrafts[videoScope(source, target)] = draft
        return draft
    }

    /** Drops a parked video draft that is still current and unchanged. */
    @Synchronized
    fun discardVideo(p: NativePagePresentation, draft: NativePageVideoDraft, expected: Long, actual: NativePageSlideSnapshot): Boolean {
        // Refused while a lease is held, after the draft's lifetime ends, or when `expected` is
        // not the draft's current revision.
        if (writes.hasLease() || !draft.lifetime() || draft.revision != expected) return false
        // The current snapshot must still show the same Page creation and exactly one row with the
        // target's id and `createdAt`.
        if (writes.actor(p)?.actorId != draft.snapshot.actorId ||
            writes.actor(p)?.workspaceId != draft.snapshot.original.workspaceId ||
            writes.original(p, actual.original.id) != actual.original ||
            actual.actorId != draft.snapshot.actorId ||
            !sameNativePageCreation(actual.original, draft.snapshot.original) ||
            actual.rows.singleOrNull { it.id == draft.target.id }?.createdAt != draft.target.createdAt
        ) return false
        val key = videoScope(draft.snapshot, draft.target)
        // Only the exact parked object is removed.
        if (videoDrafts[key] !== draft) return false
        videoDrafts.remove(key)
        return true
    }

    // Frozen video commands keyed by lease id. A successful stage replaces every earlier entry.
    private val videos = mutableMapOf<String, NativePageVideoCommand>()
    /** Claims a write lease only when the parked draft still captures exactly this command. */
    @Synchronized
    fun stageVideo(p: NativePagePresentation, command: NativePageVideoCommand): NativePageWriteLease? {
        val authority = writes.actor(p) ?: return null
        // The draft is looked up from the command's snapshot and target, then matched by id and
        // revision.
        val draft = videoDrafts[videoScope(command.snapshot, command.target)] ?: return null
        if (!draft.lifetime() || draft.id != command.draftId || draft.revision != command.draftRevision ||
            authority.actorId != command.snapshot.actorId ||
            authority.workspaceId != command.snapshot.original.workspaceId ||
            writes.original(p, command.snapshot.original.id) != command.snapshot.original
        ) return null
        // The command body and baseline must equal a fresh capture of the draft, so staging sends
        // exactly what the draft holds.
        val capture = draft.capture(draft.revision) ?: return null
        if (capture.body != command.body || capture.snapshot.baseline != command.snapshot.baseline) return null
        // The lease is returned only when the interlock stores it, and only then is the command
        // frozen for this lease id.
        return NativePageWriteLease(
            id = UUID.randomUUID().toString(),
            family = "video-settings",
            workspaceId = p.workspaceId,
            actorId = authority.actorId,
            original = command.snapshot.original,
            command = command.serialized,
            request = command.request,
            key = command.key,
            sourceCheck = command::source,
            affectedRead = command::affected,
            reviewLines = command.reviewLines,
            receipt = command::receipt
        ).takeIf {
            writes.claim(p, it).also { stored ->
                if (stored) { videos.clear(); videos[it.id] = command }
            }
        }
    }

    @Synchronized
    private fun finishVideo(lease: NativePageWriteLease?, receipt: String?) {
        // Once a completed write no longer holds the lease, its frozen command and matching draft are dropped.
        if (lease == null || receipt == null || writes.owned(lease)) return
        // A lease that has no frozen video command, such as one from another family, leaves
        // everything untouched.
        val command = videos.remove(lease.id) ?: return
        val key = videoScope(command.snapshot, command.target)
        if (videoDrafts[key]?.takeIf {
                it.id == command.draftId && it.revision == command.draftRevision
            } != null) videoDrafts.remove(key)
    }

    // Parked theme drafts, one for each actor and Page creation.
    private val themeDrafts = mutableMapOf<String, NativePageThemeDraft>()
    // Has no row fields: for example "w1|a1|p1|t0" covers every slide of that Page creation.
    private fun themeScope(source: NativePageSlideSnapshot): String = listOf(
        source.original.workspaceId,
        source.actorId,
        source.original.id,
        source.original.createdAt
    ).joinToString("|")

    /** Keeps one theme choice per exact Page creation until it is published or explicitly discarded. */
    @Synchronized
    fun beginTheme(p: NativePagePresentation, source: NativePageSlideSnapshot): NativePageThemeDraft? {
        if (writes.hasLease()) return null
        if (writes.actor(p)?.actorId != source.actorId ||
            writes.actor(p)?.workspaceId != source.original.workspaceId ||
            writes.original(p, source.original.id) != source.original
        ) return null
        val key = themeScope(source)
        // A live draft for this Page creation is reused. An expired one is replaced by a new draft
        // under the same key.
        themeDrafts[key]?.takeIf { it.lifetime() }?.let { return it }
        // If the draft constructor throws, the result is null and nothing is stored.
        val draft = runCatching { NativePageThemeDraft(source, bookingLifetime()) }.getOrNull() ?: return null
        themeDrafts[key] = draft
        return draft
    }

    /** Drops a parked theme draft that is still current and unchanged. */
    @Synchronized
    fun discardTheme(p: NativePagePresentation, draft: NativePageThemeDraft, expected: Long, source: NativePageSlideSnapshot): Boolean {
        // Same guards as the other discards: no held lease, a live draft and an unchanged
        // revision.
        if (writes.hasLease() || !draft.lifetime() || draft.revision != expected) return false
        // Has no row check, because a theme draft is scoped to the whole Page creation.
        if (writes.actor(p)?.actorId != draft.snapshot.actorId ||
            writes.actor(p)?.workspaceId != draft.snapshot.original.workspaceId ||
            writes.original(p, source.original.id) != source.original ||
            source.actorId != draft.snapshot.actorId ||
            !sameNativePageCreation(source.original, draft.snapshot.original)
        ) return false
        val key = themeScope(draft.snapshot)
        // Only the exact parked object is removed.
        if (themeDrafts[key] !== draft) return false
        themeDrafts.remove(key)
        return true
    }

    // Frozen theme commands keyed by lease id. An entry is removed by `finishTheme` once the write
    // has completed.
    private val themes = mutableMapOf<String, NativePageThemeCommand>()
    /** Claims a write lease only when the parked draft still captures exactly this command. */
    @Synchronized
    fun stageTheme(p: NativePagePresentation, command: NativePageThemeCommand): NativePageWriteLease? {
        val authority = writes.actor(p) ?: return null
        // Actor, workspace and the recorded original are checked before the draft is looked up.
        if (authority.actorId != command.snapshot.actorId ||
            authority.workspaceId != command.snapshot.original.workspaceId ||
            writes.original(p, command.snapshot.original.id) != command.snapshot.original
        ) return null
        val draft = themeDrafts[themeScope(command.snapshot)] ?: return null
        if (!draft.lifetime() || draft.id != command.draftId ||
            draft.revision != command.draftRevision
        ) return null
        // A fresh capture of the draft must match the command's body and baseline.
        val capture = draft.capture(draft.revision) ?: return null
        if (capture.body != command.body || capture.snapshot.baseline != command.snapshot.baseline) return null
        return NativePageWriteLease(
            id = UUID.randomUUID().toString(),
            family = "theme",
            workspaceId = p.workspaceId,
            actorId = authority.actorId,
            original = command.snapshot.original,
            command = command.serialized,
            request = command.request,
            key = command.key,
            sourceCheck = command::source,
            affectedRead = command::affected,
            reviewLines = command.reviewLines,
            receipt = command::receipt
        ).takeIf { writes.claim(p, it).also { stored -> if (stored) themes[it.id] = command } }
    }

    @Synchronized
    private fun finishTheme(lease: NativePageWriteLease?, receipt: String?) {
        // Once a completed write no longer holds the lease, its frozen command and matching draft are dropped.
        if (lease == null || receipt == null || writes.owned(lease)) return
        // A lease without a frozen theme command is ignored.
        val command = themes.remove(lease.id) ?: return
        val key = themeScope(command.snapshot)
        // The draft is dropped only if it is still at the id and revision the command was staged
        // from.
        themeDrafts[key]
            ?.takeIf { it.id == command.draftId && it.revision == command.draftRevision }
            ?.let { themeDrafts.remove(key) }
    }

    // Parked booking drafts, keyed by `bookingScope`.
    private val bookingDrafts = mutableMapOf<String, NativePageBookingDraft>()
    // Uses the same six fields joined with ":", for example "w1:a1:p1:t0:r1:t1".
    private fun bookingScope(snapshot: NativePageSlideSnapshot, target: NativePageSlideRow): String = listOf(
        snapshot.original.workspaceId,
        snapshot.actorId,
        snapshot.original.id,
        snapshot.original.createdAt,
        target.id,
        target.createdAt
    ).joinToString(":")

    @Synchronized
    fun parkedBooking(
        p: NativePagePresentation,
        snapshot: NativePageSlideSnapshot,
        target: NativePageSlideRow
    ): NativePageBookingDraft? {
        // A parked booking is visible only to the matching actor and workspace, and only while the
        // recorded original is unchanged.
        val authority = writes.actor(p)
        if (authority == null || authority.actorId != snapshot.actorId ||
            authority.workspaceId != snapshot.original.workspaceId ||
            writes.original(p, snapshot.original.id) != snapshot.original
        ) return null
        // Returns null when the draft's lifetime has ended.
        return bookingDrafts[bookingScope(snapshot, target)]?.takeIf { it.lifetime() }
    }

    @Synchronized
    fun beginBooking(
        p: NativePagePresentation,
        snapshot: NativePageSlideSnapshot,
        target: NativePageSlideRow
    ): NativePageBookingDraft? {
        // No booking draft can be started while a lease is held.
        if (writes.hasLease()) return null
        val authority = writes.actor(p)
        if (authority == null || authority.actorId != snapshot.actorId ||
            writes.original(p, snapshot.original.id) != snapshot.original
        ) return null
        // A live parked draft for this row is returned instead of creating a second one.
        parkedBooking(p, snapshot, target)?.let { return it }
        // If the draft constructor throws, the result is null and nothing is stored.
        val draft = runCatching { NativePageBookingDraft(snapshot, target, bookingLifetime()) }.getOrNull() ?: return null
        bookingDrafts[bookingScope(snapshot, target)] = draft
        return draft
    }

    @Synchronized
    fun discardBooking(
        p: NativePagePresentation,
        draft: NativePageBookingDraft,
        expected: Long,
        source: NativePageSlideSnapshot
    ): Boolean {
        // Refused while a lease is held, after the draft expires, or when `expected` is stale.
        if (writes.hasLease() || !draft.lifetime() || draft.revision != expected) return false
        if (writes.actor(p)?.actorId != draft.snapshot.actorId) return false
        // The interlock must have an original for the draft's Page. That original must equal the
        // caller's snapshot and be the same creation as the draft's.
        val original = writes.original(p, draft.snapshot.original.id) ?: return false
        // The target row must still appear exactly once with its original `createdAt`.
        if (original != source.original || source.actorId != draft.snapshot.actorId ||
            !sameNativePageCreation(original, draft.snapshot.original) ||
            source.rows.singleOrNull { it.id == draft.target.id }?.createdAt != draft.target.createdAt
        ) return false
        val key = bookingScope(draft.snapshot, draft.target)
        // Identity check: only the parked object itself is removed.
        if (bookingDrafts[key] !== draft) return false
        bookingDrafts.remove(key)
        return true
    }

    @Synchronized
    private fun finishBooking(lease: NativePageWriteLease?, receipt: String?) {
        // Nothing is cleaned up without a lease and a receipt, or while the interlock still owns
        // the lease.
        if (lease == null || receipt == null || writes.owned(lease)) return
        // Frozen booking commands are keyed by lease id. A missing entry means this lease was not
        // a booking.
        val command = bookings.remove(lease.id) ?: return
        val key = bookingScope(command.snapshot, command.target)
        // The draft is removed only if it still has the id and revision the command was staged
        // from.
        bookingDrafts[key]
            ?.takeIf { it.id == command.draftId && it.revision == command.draftRevision }
            ?.let { bookingDrafts.remove(key) }
    }

    /** Reads the meeting choices between two reads proving the Page stayed unchanged. */
    fun bookingChoices(
        p: NativePagePresentation,
        draft: NativePageBookingDraft,
        current: () -> Boolean
    ): List<NativePageBookingChoice>? {
        // Returns null at once if the caller is stale, the draft has expired or a lease is held.
        if (!current() || !draft.lifetime() || writes.hasLease()) return null
        val read = writes.read(p) ?: return null
        // `valid` is passed to every network call and checked again after each one returns, so a
        // read that was superseded mid-call is discarded.
        fun valid() = current() && draft.lifetime() && writes.current(read)
        // Authority comes from a fresh profile read and must belong to the draft's actor.
        val authority = authorized(read, ::valid) ?: return null
        if (authority.actorId != draft.snapshot.actorId) return null
        val beforePayload = page(draft.snapshot.original.id, ::valid)
        if (!valid()) return null
        // A 401 or 403 status makes the interlock deny this read before returning null.
        if (beforePayload.status in setOf(401, 403)) { writes.deny(read, beforePayload.status); return null }
        val before = parseNativePageSlideSnapshot(beforePayload, p.workspaceId, draft.snapshot.original.id, authority.actorId)
            ?: return null
        // The Page must still have the baseline the draft was built on before choices are listed.
        if (before.baseline != draft.snapshot.baseline) return null
        val response = meetingChoices(::valid)
        if (!valid()) return null
        if (response.status in setOf(401, 403)) { writes.deny(read, response.status); return null }
        val choices = parseNativePageBookingChoices(response, p.workspaceId) ?: return null
        // A second Page read after the choices confirms that the Page did not change while they
        // were fetched.
        val afterPayload = page(draft.snapshot.original.id, ::valid)
        if (!valid()) return null
        if (afterPayload.status in setOf(401, 403)) { writes.deny(read, afterPayload.status); return null }
        val after = parseNativePageSlideSnapshot(afterPayload, p.workspaceId, draft.snapshot.original.id, authority.actorId)
        // A null parse leaves `after?.baseline` as null, which cannot equal `before.baseline`, so
        // an unreadable second read also returns null.
        if (after?.baseline != before.baseline) return null
        // Records the verified original as this read's source only after both reads agree.
        writes.source(read, before.original)
        return choices
    }

    // Frozen booking commands keyed by lease id. A successful stage replaces every earlier entry.
    private val bookings = mutableMapOf<String, NativePageBookingCommand>()
    @Synchronized
    fun stageBooking(p: NativePagePresentation, command: NativePageBookingCommand): NativePageWriteLease? {
        val authority = writes.actor(p) ?: return null
        // The draft is found from the command's snapshot and target and must match its id and
        // revision.
        val draft = bookingDrafts[bookingScope(command.snapshot, command.target)] ?: return null
        if (!draft.lifetime() || draft.id != command.draftId || draft.revision != command.draftRevision ||
            authority.actorId != command.snapshot.actorId ||
            authority.workspaceId != command.snapshot.original.workspaceId ||
            writes.original(p, command.snapshot.original.id) != command.snapshot.original
        ) return null
        // A fresh capture of the draft must match the command's body and baseline.
        val capture = draft.capture(draft.revision) ?: return null
        if (capture.body != command.body || capture.snapshot.baseline != command.snapshot.baseline) return null
        // The lease is returned only when the interlock stores it, and the command is frozen in
        // the same step.
        return NativePageWriteLease(
            id = UUID.randomUUID().toString(),
            family = "booking",
            workspaceId = p.workspaceId,
            actorId = authority.actorId,
            original = command.snapshot.original,
            command = command.serialized,
            request = command.request,
            key = command.key,
            sourceCheck = command::source,
            affectedRead = command::affected,
            reviewLines = command.reviewLines,
            receipt = command::receipt
        ).takeIf {
            writes.claim(p, it).also { stored ->
                if (stored) { bookings.clear(); bookings[it.id] = command }
            }
        }
    }

    // A local 409 response with code ORIGINAL_PAGE_REQUEST_HELD, returned by `execute` and
    // `legacy` whenever nothing may be sent.
    private fun refused(
        message: String = "Read the original Page request before another change."
    ) = ApiResponse(409, null, "ORIGINAL_PAGE_REQUEST_HELD", message)

    // Takes an authority token from the interlock before reading the profile. `authorize` then
    // judges that token, the read and the profile payload together.
    private fun authorized(read: NativePageRead, current: () -> Boolean): NativeWorkspaceAuthority? {
        if (!current() || !writes.current(read)) return null
        val begin = writes.beginAuthority()
        // The profile call may stop as soon as the caller or the read goes stale.
        val payload = profile { current() && writes.current(read) }
        if (!current()) return null
        return writes.authorize(begin, read, payload)
    }

    // Reads the Page, a Page directory or the document export for presentation `p`. When the read
    // requires a held lease, it also completes that lease and returns its terminal receipt. Any
    // staleness or denial returns null.
    fun load(
        p: NativePagePresentation,
        pageId: String?,
        current: () -> Boolean = { true },
        review: Boolean = false,
        includeDocument: Boolean = true
    ): NativePageWorkspaceRead? {
        if (!current()) return null
        val read = writes.read(p) ?: return null
        fun valid() = current() && writes.current(read)
        // A kind command is found by the current lease's summary id. Without a lease the id is
        // null and the lookup finds nothing.
        val kind = synchronized(this) { kinds[writes.summary(p)?.id] }
        val kindAttempt = if (kind != null) {
            val surface = writes.surface(p) ?: return null
            // The read attempt includes the document only for a non-review load in phase
            // "acknowledged". A missing surface ends the load.
            kind.beginRead(
                read,
                surface,
                includeDocument && !review && writes.summary(p)?.phase == "acknowledged"
            )
        } else null
        // Video commands use the same lookup and read attempt as kind commands.
        val video = synchronized(this) { videos[writes.summary(p)?.id] }
        val videoAttempt = if (video != null) {
            val surface = writes.surface(p) ?: return null
            video.beginRead(
                read,
                surface,
                includeDocument && !review && writes.summary(p)?.phase == "acknowledged"
            )
        } else null
        // Authority is verified before any Page or directory request.
        val writeAuthority = authorized(read, current)
            ?: return null
        val held = writes.held(p)
        // The document is checked on every review, and on a normal load only when this read is
        // tied to a held lease and the document is included.
        val checksDocument = review || (read.requirement != null && includeDocument)
        // While a lease is held, the Page to check is its acknowledged target (in phase
        // "acknowledged") or its own Page id. The caller's `pageId` is used only if that is null.
        // For example, an acknowledged lease L with acknowledged[L] = p9 reads p9.
        val requested = if (checksDocument && held != null)
            (if (writes.summary(p)?.phase == "acknowledged")
                acknowledgedTarget(held)
            else
                held.pageId) ?: pageId
        else pageId
        // With no Page to read, the workspace's Page directory is listed instead.
        if (requested == null) {
            val payload = pages(::valid)
            if (!valid()) return null
            if (payload.status in setOf(401, 403)) { writes.deny(read, payload.status); return null }
            val directory = parseNativePages(payload) ?: return null
            // A review lists at most 200 ids and flags any overflow: for example, 250 Pages give
            // 200 ids and true.
            val preview = directory.pages.take(200)
                .map { it.id }
            val diagnostic = if (review) writes.review(
                read,
                null,
                null,
                false,
                preview,
                directory.pages.size > 200
            ) else null
            // A held lease is completed here with no source and `missing` true.
            val terminalReceipt = if (read.requirement != null && checksDocument)
                writes.complete(read, null, null, true)
            else null
            // Each finish helper acts only on a receipt, on a lease it has a frozen command for,
            // and on a lease the interlock no longer owns.
            finishBooking(held, terminalReceipt); finishTheme(held, terminalReceipt); finishVideo(held, terminalReceipt)
            return NativePageWorkspaceRead(
                read,
                writeAuthority,
                payload,
                null,
                null,
                false,
                terminalReceipt,
                diagnostic
            )
        }
        val payload = page(requested, ::valid)
        if (!valid()) return null
        if (payload.status in setOf(401, 403)) { writes.deny(read, payload.status); return null }
        // A 404 marks the Page unavailable and completes the held lease as missing. Kind leases go
        // through `completeKind` so their phase rules apply.
        if (payload.status == 404) {
            writes.unavailable(read, requested)
            if (held?.family == "kind-conversion" && !valid()) return null
            val diagnostic = if (review) writes.review(read, null, null, true) else null
            val terminalReceipt = if (checksDocument) {
                if (held?.family == "kind-conversion") completeKind(read, held, null, true)
                else writes.complete(read, null, null, true)
            } else null
            finishBooking(held, terminalReceipt); finishTheme(held, terminalReceipt); finishVideo(held, terminalReceipt)
            return NativePageWorkspaceRead(read, writeAuthority, payload, null, null, true, terminalReceipt, diagnostic)
        }
        // An unparsable success payload denies the read. A failed status just returns null.
        val structured = parseNativePageOriginal(payload, p.workspaceId, requested) ?: run {
            if (payload.isSuccess) writes.deny(read); return null
        }
        // The export is read only if the held lease has no `affectedRead`, and during review only
        // for a document lease.
        if (includeDocument && held?.affectedRead == null && (!review || held?.family == "document")) {
            // The order is Page, export, then Page again, so the export is bracketed by two Page
            // reads.
            val before = document(requested, ::valid)
            if (!valid()) return null
            if (before.status in setOf(401, 403)) { writes.deny(read, before.status); return null }
            val candidate = parsePageDocumentExport(before)
            val documentPayload = page(requested, ::valid)
            if (!valid()) return null
            if (documentPayload.status in setOf(401, 403)) { writes.deny(read, documentPayload.status); return null }
            // A Page deleted between the two reads takes the same missing path as the first 404.
            if (documentPayload.status == 404) {
                writes.unavailable(read, requested)
                if (held?.family == "kind-conversion" && !valid()) return null
                val diagnostic = if (review) writes.review(read, null, null, true) else null
                val terminalReceipt = if (checksDocument) {
                    if (held?.family == "kind-conversion") completeKind(read, held, null, true)
                    else writes.complete(read, null, null, true)
                } else null
                finishBooking(held, terminalReceipt); finishTheme(held, terminalReceipt); finishVideo(held, terminalReceipt)
                return NativePageWorkspaceRead(read, writeAuthority, documentPayload, null, null, true, terminalReceipt, diagnostic)
            }
            val after = parseNativePageOriginal(documentPayload, p.workspaceId, requested) ?: run {
                if (documentPayload.isSuccess) writes.deny(read); return null
            }
            // The document export only counts when the Page is the same before and after it.
            if (structured != after) return null
            // Without a readable export, a normal load succeeds only when checking the document in
            // phase "released". Review always continues.
            if (candidate == null) {
                if (!review) {
                    if (!checksDocument) return null
                    if (writes.summary(p)?.phase != "released") return null
                }
                writes.source(read, structured)
                val diagnostic = if (review) writes.review(read, structured, null, false) else null
                val terminalReceipt = if (checksDocument) writes.complete(read, structured, null, false) else null
                finishBooking(held, terminalReceipt); finishTheme(held, terminalReceipt); finishVideo(held, terminalReceipt)
                return NativePageWorkspaceRead(read, writeAuthority, documentPayload, structured, null, false, terminalReceipt, diagnostic, true)
            }
            writes.source(read, structured)
            val diagnostic = if (review) writes.review(read, structured, candidate.json, false) else null
            // With an export, completion is attempted with its JSON whether or not the document is
            // being checked.
            val terminalReceipt = writes.complete(read, structured, candidate.json, false)
            finishBooking(held, terminalReceipt); finishTheme(held, terminalReceipt); finishVideo(held, terminalReceipt)
            return NativePageWorkspaceRead(read, writeAuthority, documentPayload, structured, candidate, false, terminalReceipt, diagnostic)
        }
        writes.source(read, structured)
        if (held?.family == "kind-conversion" && !valid()) return null
        val diagnostic = if (review) writes.review(read, structured, null, false) else null
        if (held?.family == "kind-conversion" && !valid()) return null
        // A kind lease is ready once released, or when its command accepts this Page payload for
        // the attempt begun above. Any other family counts as ready.
        val kindReady = held?.family != "kind-conversion" ||
            writes.summary(p)?.phase == "released" ||
            (kindAttempt != null && valid() && kind != null && kind.ready(kindAttempt, payload))
        val videoReady = held?.family != "video-settings" ||
            writes.summary(p)?.phase == "released" ||
            (videoAttempt != null && valid() && video != null && video.ready(videoAttempt, payload))
        if (held?.family == "kind-conversion" && !valid()) return null
        // The held lease is completed only when the document is checked and both kind and video
        // readiness hold.
        val terminalReceipt = if (checksDocument && videoReady && kindReady) {
            if (held?.family == "kind-conversion") completeKind(read, held, structured, false, payload)
            else writes.complete(read, structured, null, false, payload)
        } else null
        finishBooking(held, terminalReceipt); finishTheme(held, terminalReceipt); finishVideo(held, terminalReceipt)
        return NativePageWorkspaceRead(read, writeAuthority, payload, structured, null, false, terminalReceipt, diagnostic)
    }

    // Maps a lease id to the id that `writes.acknowledge` returned for it. `execute` writes it and
    // `acknowledgedTarget` reads it.
    private var acknowledged: Map<String, String> = emptyMap()

    // Prefers the acknowledged id and falls back to the lease's own Page id.
    private fun acknowledgedTarget(lease: NativePageWriteLease): String? {
        return acknowledged[lease.id] ?: lease.pageId
    }

    // Slide edits have no parked draft. Staging only checks the actor, workspace and recorded
    // original, then claims the lease.
    fun stageSlide(p: NativePagePresentation, command: NativePageSlideCommand): NativePageWriteLease? {
        val actor = writes.actor(p) ?: return null
        if (actor.actorId != command.snapshot.actorId || actor.workspaceId != command.snapshot.original.workspaceId ||
            writes.original(p, command.snapshot.original.id) != command.snapshot.original) return null
        return NativePageWriteLease(
            id = UUID.randomUUID().toString(), family = "slide", workspaceId = p.workspaceId, actorId = actor.actorId,
            original = command.snapshot.original, command = command.serialized, request = command.request,
            key = command.key,
            sourceCheck = command::source,
            affectedRead = command::affected,
            reviewLines = command.reviewLines,
            receipt = command::receipt
        ).takeIf { writes.claim(p, it) }
    }

    // Slide creation is staged the same way as slide edits, under family "slide-create".
    fun stageSlideCreation(p: NativePagePresentation, command: NativePageSlideCreationCommand): NativePageWriteLease? {
        val actor = writes.actor(p) ?: return null
        if (actor.actorId != command.snapshot.actorId || actor.workspaceId != command.snapshot.original.workspaceId ||
            writes.original(p, command.snapshot.original.id) != command.snapshot.original) return null
        return NativePageWriteLease(
            id = UUID.randomUUID().toString(), family = "slide-create", workspaceId = p.workspaceId, actorId = actor.actorId,
            original = command.snapshot.original, command = command.serialized, request = command.request,
            key = command.key,
            sourceCheck = command::source,
            affectedRead = command::affected,
            reviewLines = command.reviewLines,
            receipt = command::receipt
        ).takeIf { writes.claim(p, it) }
    }

    /**
     * Claims a lease for one document command. A replace needs a readable candidate
     * and an existing Page; the candidate is kept as the document seen before the change.
     */
    fun stageDocument(
        p: NativePagePresentation,
        command: PageDocumentCommand,
        candidateJson: String?
    ): NativePageWriteLease? {
        val actor = writes.actor(p) ?: return null
        // A command with a Page id needs an original recorded by the interlock. Without a Page id,
        // the original is null.
        val original = command.pageId?.let { pageId ->
            writes.original(p, pageId) ?: return null
        }
        // A replace needs a candidate that parses and an existing Page.
        if (command.action == "replace" &&
            (candidateJson == null || parsePageDocumentCandidate(candidateJson) == null || original == null)
        ) return null
        // If building the request throws, no lease is claimed.
        val request = runCatching { pageDocumentRequest(command) }.getOrNull() ?: return null
        return NativePageWriteLease(
            id = UUID.randomUUID().toString(),
            family = "document",
            workspaceId = p.workspaceId,
            actorId = actor.actorId,
            original = original,
            command = command.toJson(),
            request = request,
            key = command.key,
            documentBefore = candidateJson,
            receipt = { pageDocumentReceipt(it, command) }
        ).takeIf { writes.claim(p, it) }
    }

    /** Asks the server to validate a document candidate for the current actor. */
    fun validate(
        p: NativePagePresentation,
        candidate: PageDocumentCandidate,
        current: () -> Boolean
    ): PageDocumentValidation? {
        // Returns null when the caller or read is stale, or authority fails. A 401 or 403 from
        // validation denies the read.
        if (!current()) return null
        val read = writes.read(p) ?: return null
        fun valid() = current() && writes.current(read)
        // A frozen kind command for the current lease starts a read attempt without the document.
        // A missing surface returns null.
        synchronized(this) { kinds[writes.summary(p)?.id] }?.let { kind ->
            kind.beginRead(read, writes.surface(p) ?: return null, false)
        }
        authorized(read, current) ?: return null
        val payload = validation(candidate.json, ::valid)
        if (!valid()) return null
        if (payload.status in setOf(401, 403)) { writes.deny(read, payload.status); return null }
        return parsePageDocumentValidation(payload, candidate)
    }

    fun execute(
        p: NativePagePresentation,
        command: NativePageWriteLease,
        recovering: Boolean,
        current: () -> Boolean,
        initial: (ApiResponse?) -> Boolean = { true }
    ): ApiResponse {
        // A stale caller gets a refusal, and a fresh attempt is first marked as never sent.
        if (!current()) {
            if (!recovering) writes.neverSent(command)
            return refused()
        }
        // An unkeyed request that may already have been sent can only be released explicitly.
        if (!writes.owned(command) || (recovering && command.key == null)) {
            return refused(
                "This sent unkeyed request cannot be replayed. Review its original source and release the local hold explicitly."
            )
        }
        // Each execution runs against a new interlock read. `valid` ties every later call to it.
        val read = writes.read(p) ?: return refused()
        fun valid() = current() && writes.current(read)
        // A frozen kind command for this lease starts a read attempt before anything is sent.
        synchronized(this) { kinds[command.id] }?.let { kind ->
            kind.beginRead(read, writes.surface(p) ?: return refused(), false)
        }
        // On every exit of a fresh attempt (refusal, exception or return after transport),
        // `finally` calls `neverSent`.
        try {
            val authority = authorized(read, current) ?: return refused(
                "The original Page actor and active workspace membership could not be verified."
            )
            // The profile must belong to the lease's actor, and owner-only leases also need the
            // role "owner".
            if (authority.actorId != command.actorId || (command.ownerOnly && authority.role != "owner")) {
                return refused("The original request requires current owner authority.")
            }
            val source = command.original
            if (source != null) {
                val payload = page(source.id, ::valid)
                if (!valid()) return refused()
                // A 401, 403 or 404 status is reported to the interlock without returning here.
                // The refusal comes from the creation check that follows.
                if (payload.status in setOf(401, 403)) writes.deny(read, payload.status)
                if (payload.status == 404) writes.unavailable(read, source.id)
                val original = parseNativePageOriginal(payload, p.workspaceId, source.id)
                if (payload.isSuccess && original == null) writes.deny(read)
                if (!sameNativePageCreation(source, original)) return refused("The original Page is unavailable or was replaced. No request was sent.")
                // The command's own source check receives `recovering`, so it can judge a resent
                // request differently.
                if (!command.sourceCheck(payload, recovering)) {
                    return refused("The original Page section is unavailable, replaced or different. No request was sent.")
                }
                // A booking with a selected meeting re-reads the choices and refuses if that
                // choice is unavailable or was replaced.
                if (command.family == "booking") {
                    val booking = synchronized(this) { bookings[command.id] } ?: return refused()
                    if (booking.selected != null) {
                        val choices = meetingChoices(::valid)
                        if (!valid()) return refused()
                        if (choices.status in setOf(401, 403)) writes.deny(read, choices.status)
                        val verified = parseNativePageBookingChoices(choices, p.workspaceId)
                            ?: return refused("The original meeting choice could not be verified. No request was sent.")
                        if (!booking.choiceMatches(verified)) return refused("The selected meeting is unavailable or was replaced. The original request is retained.")
                    }
                }
                // A fresh attempt needs the Page exactly as reviewed and the caller's `initial`
                // approval. A recovery needs only the same creation and the source check.
                if (!recovering && (original != source || !initial(payload))) {
                    return refused("The Page changed after review. Refresh and review before a new request.")
                }
                if (!recovering) {
                    // The related-source check runs only on fresh attempts. A 401 or 403 denial is
                    // passed to the interlock.
                    val check = initialSource(command, payload, ::valid)
                    if (!valid()) return refused()
                    if (check.denial in setOf(401, 403)) writes.deny(read, requireNotNull(check.denial))
                    if (!check.accepted) {
                        return refused("The original related Page source changed or could not be verified. No request was sent.")
                    }
                }
                // For document writes, the export fingerprint must equal that of `documentBefore`.
                // A final Page read must then equal the original read earlier.
                if (!recovering && command.family == "document") {
                    val before = document(source.id, ::valid)
                    if (!valid()) return refused()
                    if (before.status in setOf(401, 403)) writes.deny(read, before.status)
                    val candidate = parsePageDocumentExport(before) ?: return refused()
                    if (pageDocumentFingerprint(candidate.json) != pageDocumentFingerprint(requireNotNull(command.documentBefore))) {
                        return refused("The whole Page document changed after review.")
                    }
                    val after = page(source.id, ::valid)
                    if (!valid()) return refused()
                    if (after.status in setOf(401, 403)) writes.deny(read, after.status)
                    if (after.status == 404) writes.unavailable(read, source.id)
                    val finalPage = parseNativePageOriginal(after, p.workspaceId, source.id)
                    if (after.isSuccess && finalPage == null) writes.deny(read)
                    if (finalPage != original) return refused()
                }
            } else if (!recovering && !initial(null)) {
                return refused()
            }
            // The interlock gets a last chance to refuse before `transport` runs.
            if (!writes.canDispatch(read, command, recovering) || !valid()) return refused()
            // `transport` gets two predicates: one to check that dispatch is still allowed, and
            // one to record the dispatch with the interlock.
            return transport(
                command,
                { valid() && writes.canDispatch(read, command, recovering) },
                { valid() && writes.dispatched(read, command, recovering) }
            ).also { response ->
                val acknowledgedId = writes.acknowledge(command, response)
                if (acknowledgedId != null) acknowledged += command.id to acknowledgedId
                if (valid() && response.status in setOf(401, 403)) writes.deny(read, response.status)
            }
        } finally {
            if (!recovering) writes.neverSent(command)
        }
    }

    /** Claims and sends a write described directly by its request parts, or resumes the matching held one. */
    fun legacy(
        p: NativePagePresentation,
        family: String,
        pageId: String?,
        serialized: String,
        part: PageRequest,
        key: String?,
        multipart: PageAssetMultipart? = null,
        current: () -> Boolean,
        initial: (ApiResponse?) -> Boolean = { true },
        ownerOnly: Boolean = false,
        recovering: Boolean = false,
        receipt: (ApiResponse) -> String?
    ): ApiResponse {
        if (!current()) return refused()
        val actor = writes.actor(p)
            ?: return refused("Read the original active workspace before this Page change.")
        // A held lease is resumed only by a recovery whose family, serialized command, key,
        // workspace and actor all match it. It is sent through `execute` with `recovering` true.
        val held = writes.held(p)
        if (held != null) {
            if (!recovering || held.family != family || held.command != serialized ||
                held.key != key || held.workspaceId != p.workspaceId ||
                held.actorId != actor.actorId
            ) return refused()
            return execute(p, held, true, current)
        }
        // A recovery with no held lease is refused rather than sent as a new attempt.
        if (recovering) return refused(
            "The original session-owned request is no longer available. This saved pending request will not be submitted as a new attempt."
        )
        // A `pageId` needs an original that the interlock has already recorded.
        val original = pageId?.let {
            writes.original(p, it) ?: return refused("Read this actual Page before making a change.")
        }
        val lease = NativePageWriteLease(
            id = UUID.randomUUID().toString(), family = family, workspaceId = p.workspaceId,
            actorId = actor.actorId, original = original, command = serialized,
            request = part.copy(payload = part.payload?.let { JSONObject(it.toString()) }),
            key = key, multipart = multipart, ownerOnly = ownerOnly,
            receipt = receipt
        )
        // The lease must be stored by the interlock before the fresh attempt is executed.
        if (!writes.claim(p, lease)) return refused()
        return execute(p, lease, false, current, initial)
    }
}
