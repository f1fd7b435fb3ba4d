/*
 * Runs one second-factor sign-in attempt at a time. The attempt either polls for a device approval
 * on a timer or submits a typed code, and every reply passes through one request callback. A new
 * `Attempt` object replaces the old one on each restart or switch to code entry. Late timers and
 * replies compare themselves against `active` and a per-request owner token, and drop any receipt
 * they carry when they no longer match. An approved receipt is adopted only after claiming the
 * origin in the adoption gate. While that claim holds, the public entry points refuse to start,
 * leave or submit.
 */
package ch.forwardslash.android.auth

/**
 * Flows use this single gate by default, so an adoption in progress for an origin blocks every
 * flow built with that origin.
 */
internal val hostedMfaAdoptions = HostedMfaAdoptionGate()

/**
 * Drives one second-factor attempt at a time, either by waiting for a device
 * approval or by submitting a typed code, and hands an approved receipt to
 * [adopt] through the shared adoption gate.
 */
internal class HostedMfaFlow(
    private val origin: String,
    private val clock: () -> Long,
    private val transport: HostedMfaTransport,
    private val schedule: (Long, () -> Unit) -> HostedMfaCancel,
    private val adopt: (HostedMfaReceipt, (HostedMfaAdoption) -> Unit) -> Unit,
    private val changed: (HostedMfaState) -> Unit,
    private val approved: (String?) -> Unit,
    private val gate: HostedMfaAdoptionGate = hostedMfaAdoptions,
) {
    // Holds the mutable state of one attempt. A null `challenge` means no further request may be
    // made, and a null `device` means proofs are checked as typed codes.
    private class Attempt(
        var challenge: String?,
        var device: String?,
        val schedule: HostedMfaSchedule,
    ) {
        @Volatile var retired = false
        var timer: HostedMfaCancel? = null
        var wire: HostedMfaCancel? = null
        /**
         * Identity token of the request currently on the wire. Clearing it makes any late reply
         * discard its receipt and return.
         */
        var wireOwner: Any? = null
        /**
         * Starts at the schedule start, so the first typed code is never throttled; a rate-limited
         * code reply pushes it forward.
         */
        var codeRetryAt = schedule.started
        var phase = HostedMfaPhase.CODE
    }

    // Callbacks test `active === item`, so anything still pending for a replaced attempt becomes
    // inert once this changes.
    @Volatile private var active: Attempt? = null
    @Volatile private var destroyed = false

    // A finished attempt stays `active` but is retired, so the public calls ignore it while its
    // final phase is still reported.
    private fun current(item: Attempt) = !destroyed && active === item && !item.retired

    /** A typed code stays usable from the attempt's start; only device proofs follow the schedule. */
    private fun codeCurrent(item: Attempt, now: Long) = now >= item.schedule.started

    // A device attempt must still fit its approval schedule; a code attempt only needs to have
    // started.
    private fun proofCurrent(item: Attempt, now: Long) =
        if (item.device == null) codeCurrent(item, now) else item.schedule.current(now)

    // The phase is recorded even when no listener is told, because later checks such as
    // `submitCode` read `item.phase`.
    private fun emit(item: Attempt, phase: HostedMfaPhase, message: String? = null) {
        item.phase = phase
        if (!destroyed && active === item) changed(HostedMfaState(phase, message))
    }

    fun start(challenge: String, deviceId: String?): Boolean {
        // Challenges must hold 1 to 2048 characters; a destroyed flow or a busy gate refuses
        // outright without touching the current attempt.
        if (destroyed || gate.busy(origin) || challenge.isEmpty() || challenge.length > 2048) {
            return false
        }
        // The old attempt is retired first, so its timer and request are cancelled before the new
        // one becomes active.
        retire()
        val item = Attempt(challenge, deviceId, HostedMfaSchedule(clock()))
        active = item
        if (deviceId == null) emit(item, HostedMfaPhase.CODE) else {
            emit(item, HostedMfaPhase.WAITING)
            checkDevice(item)
        }
        return true
    }

    /** Retires the current attempt unless the adoption gate is busy for this origin. */
    fun leave(): Boolean {
        if (gate.busy(origin)) return false
        retire()
        return true
    }

    fun useCode(): Boolean {
        val item = active ?: return false
        if (!current(item) || gate.busy(origin) || item.challenge == null) return false
        if (!proofCurrent(item, clock())) {
            finish(item, HostedMfaPhase.EXPIRED)
            return false
        }
        // The device attempt is retired and its request and timer are cancelled, so a device reply
        // still on its way is discarded by the owner check.
        item.retired = true
        item.wireOwner = null
        item.wire?.cancel()
        item.wire = null
        item.timer?.cancel()
        item.timer = null
        // The replacement keeps the same challenge and schedule, so switching to code entry does
        // not restart the time window.
        val replacement = Attempt(item.challenge, null, item.schedule)
        replacement.codeRetryAt = item.codeRetryAt
        active = replacement
        // Returns true even when the replacement expires at once, because the switch itself took
        // place.
        if (!codeCurrent(replacement, clock())) finish(replacement, HostedMfaPhase.EXPIRED)
        else emit(replacement, HostedMfaPhase.CODE)
        return true
    }

    fun submitCode(code: String) {
        val item = active ?: return
        if (!current(item) || gate.busy(origin) || item.phase != HostedMfaPhase.CODE ||
            item.challenge == null || code.isBlank()
        ) return
        val trimmed = code.trim()
        // Codes longer than 64 characters after trimming get the invalid-code message locally,
        // with no request sent.
        if (trimmed.trim().length > 64) {
            emit(item, HostedMfaPhase.CODE, "That code isn\u2019t right. Check it and try again.")
            return
        }
        if (!codeCurrent(item, clock())) {
            finish(item, HostedMfaPhase.EXPIRED)
            return
        }
        val now = clock()
        // After a rate-limited reply, submissions before `codeRetryAt` are refused locally with
        // the wait message.
        if (now < item.codeRetryAt) {
            emit(item, HostedMfaPhase.CODE, "Too many attempts. Wait a while before trying again.")
            return
        }
        request(item, trimmed)
    }

    // Stops device polling while paused. An in-flight send ends as UNCERTAIN, because `finish`
    // drops its owner and its reply can no longer be applied.
    fun pause() {
        val item = active ?: return
        if (!current(item)) return
        item.timer?.cancel()
        item.timer = null
        if (item.phase == HostedMfaPhase.SENDING) finish(item, HostedMfaPhase.UNCERTAIN)
    }

    fun resume() {
        val item = active ?: return
        if (!current(item)) return
        // Expiry is checked only for phases that still await proof; after that, polling restarts
        // if no timer is pending.
        if (item.phase in setOf(HostedMfaPhase.CODE, HostedMfaPhase.WAITING) &&
            !proofCurrent(item, clock())
        ) {
            finish(item, HostedMfaPhase.EXPIRED)
            return
        }
        if (item.phase == HostedMfaPhase.WAITING && item.timer == null) checkDevice(item)
    }

    // Polls only when the schedule allows: it expires the attempt, waits `readyIn`, or waits
    // `remaining` when `begin` refuses, and otherwise sends a device request.
    private fun checkDevice(item: Attempt) {
        if (!current(item) || item.device == null || gate.busy(origin)) return
        val now = clock()
        if (!item.schedule.current(now)) {
            finish(item, HostedMfaPhase.EXPIRED)
            return
        }
        val wait = item.schedule.readyIn(now)
        if (wait > 0) {
            later(item, wait)
            return
        }
        if (!item.schedule.begin(now)) {
            later(item, item.schedule.remaining(now))
            return
        }
        request(item, null)
    }

    private fun later(item: Attempt, delay: Long) {
        emit(item, HostedMfaPhase.WAITING)
        // The timer clears its own handle before rechecking, so `resume` and `checkDevice` see no
        // pending timer; `checkDevice` ignores retired attempts.
        item.timer = schedule(delay) {
            item.timer = null
            checkDevice(item)
        }
    }

    private fun request(item: Attempt, code: String?) {
        val challenge = item.challenge ?: return
        if (!current(item) || item.wire != null) return
        if (!proofCurrent(item, clock())) {
            finish(item, HostedMfaPhase.EXPIRED)
            return
        }
        emit(item, HostedMfaPhase.SENDING)
        // A placeholder goes into `wire` before calling the transport, so a reply delivered during
        // `complete` can clear it. The check after the call then tells whether the request already
        // ended.
        val token = HostedMfaCancel {}
        val owner = Any()
        item.wireOwner = owner
        item.wire = token
        val cancel = try {
            transport.complete(
                challenge = challenge,
                code = code,
                deviceId = if (code == null) item.device else null,
                admit = { current(item) && proofCurrent(item, clock()) && !gate.busy(origin) },
            ) { reply ->
                if (item.wireOwner !== owner) {
                    (reply as? HostedMfaReply.Approved)?.receipt?.discard()
                    return@complete
                }
                // Clearing the wire first lets a later poll or code submission start another
                // request.
                item.wireOwner = null
                item.wire = null
                if (!current(item)) {
                    (reply as? HostedMfaReply.Approved)?.receipt?.discard()
                    return@complete
                }
                if (!proofCurrent(item, clock())) {
                    (reply as? HostedMfaReply.Approved)?.receipt?.discard()
                    finish(item, HostedMfaPhase.EXPIRED)
                    return@complete
                }
                when (reply) {
                    // For device polls, `waitAfter` decides the next delay, and null means the
                    // schedule is exhausted. A rate-limited code waits at least 15 seconds, so
                    // `waitMillis` 3000 gives now + 15000.
                    HostedMfaReply.Pending, is HostedMfaReply.RateLimited -> if (code == null) {
                        val wait = item.schedule.waitAfter(reply, clock())
                        if (wait == null) finish(item, HostedMfaPhase.EXPIRED) else later(item, wait)
                    } else if (reply is HostedMfaReply.RateLimited) {
                        item.codeRetryAt = clock() + reply.waitMillis.coerceAtLeast(15_000)
                        emit(item, HostedMfaPhase.CODE, "Too many attempts. Wait a while before trying again.")
                    } else {
                        // A pending reply to a typed code is not a rejection;
                        // its outcome is unknown.
                        finish(item, HostedMfaPhase.UNCERTAIN)
                    }
                    is HostedMfaReply.Approved -> {
                        // Clearing the challenge and device blocks `useCode` and any further
                        // request for this attempt.
                        item.challenge = null
                        item.device = null
                        item.timer?.cancel()
                        item.timer = null
                        // Claiming the gate for this origin fails when another adoption holds it;
                        // the receipt is then dropped and the outcome reported as uncertain.
                        if (!gate.begin(origin, item)) {
                            reply.receipt.discard()
                            finish(item, HostedMfaPhase.UNCERTAIN)
                            return@complete
                        }
                        emit(item, HostedMfaPhase.ADOPTING)
                        // Makes the adopt callback act once, and keeps the catch below from
                        // overriding a callback that already ran.
                        var settled = false
                        try {
                            adopt(reply.receipt) { adoption ->
                                if (settled) return@adopt
                                settled = true
                                if (adoption == HostedMfaAdoption.UNSETTLED) {
                                    // An unsettled adoption cannot be retried
                                    // here; the user has to restart the app.
                                    emit(
                                        item,
                                        HostedMfaPhase.UNCERTAIN,
                                        "We couldn\u2019t confirm sign-in. Force stop this app in Android Settings, then reopen it.",
                                    )
                                    return@adopt
                                }
                                // `withheld` comes from the gate and suppresses only the
                                // destination handoff, not the CONSUMED phase.
                                gate.finish(origin, item) { withheld ->
                                if (!current(item)) return@finish
                                if (adoption == HostedMfaAdoption.ACKNOWLEDGED) {
                                    // Adoption was acknowledged, so completion
                                    // is terminal even if the handoff fails.
                                    emit(item, HostedMfaPhase.CONSUMED)
                                    // CONSUMED is emitted before the handoff, so a throwing
                                    // `approved` turns the reported phase into UNCERTAIN
                                    // afterwards.
                                    runCatching {
                                        if (!withheld) approved(reply.receipt.destination)
                                    }.onFailure {
                                        emit(item, HostedMfaPhase.UNCERTAIN)
                                    }
                                } else {
                                    // A rejected adoption is not retryable.
                                    finish(item, HostedMfaPhase.UNCERTAIN)
                                }
                                }
                            }
                        } catch (failure: RuntimeException) {
                            // Only when `adopt` throws before settling is the receipt discarded
                            // here.
                            if (!settled) {
                                settled = true
                                reply.receipt.discard()
                                emit(
                                    item,
                                    HostedMfaPhase.UNCERTAIN,
                                    "We couldn\u2019t confirm sign-in. Force stop this app in Android Settings, then reopen it.",
                                )
                            }
                        }
                    }
                    HostedMfaReply.InvalidCode -> {
                        // Keep the attempt in the code field for another try.
                        emit(item, HostedMfaPhase.CODE, "That code isn\u2019t right. Check it and try again.")
                    }
                    HostedMfaReply.Denied -> {
                        // A denied device approval falls back to the code field
                        // on the same challenge.
                        if (item.device != null && useCode()) {
                            active?.let {
                                emit(it, HostedMfaPhase.CODE, "Sign-in was denied on your phone.")
                            }
                        } else {
                            finish(item, HostedMfaPhase.UNCERTAIN)
                        }
                    }
                    HostedMfaReply.Expired -> finish(item, HostedMfaPhase.EXPIRED)
                    HostedMfaReply.Uncertain -> finish(item, HostedMfaPhase.UNCERTAIN)
                }
            }
        } catch (failure: RuntimeException) {
            // A transport that throws leaves nothing pending, and the attempt ends as UNCERTAIN.
            item.wireOwner = null
            item.wire = null
            finish(item, HostedMfaPhase.UNCERTAIN)
            return
        }
        // When the wire still holds the placeholder, the real handle replaces it. Otherwise the
        // request has already settled or been cancelled, so the returned handle is cancelled at
        // once.
        if (item.wire === token) item.wire = cancel else cancel.cancel()
    }

    // Ends the attempt while it stays `active`, so listeners still receive this final phase; later
    // public calls then ignore it.
    private fun finish(item: Attempt, phase: HostedMfaPhase) {
        item.retired = true
        item.wireOwner = null
        item.challenge = null
        item.device = null
        item.timer?.cancel()
        item.timer = null
        item.wire?.cancel()
        item.wire = null
        emit(item, phase)
    }

    // Unlike `finish`, this clears `active` first, so no phase is emitted for the retired attempt.
    private fun retire() {
        val item = active
        active = null
        item?.retired = true
        item?.wireOwner = null
        item?.challenge = null
        item?.device = null
        item?.wire?.cancel()
        item?.timer?.cancel()
    }

    // Permanent: `start` refuses once this flag is set, and `emit` stops notifying.
    fun destroy() {
        destroyed = true
        retire()
    }
}
