/*
 * Validates warmup and domain-health exchanges for workspace sending domains, and returns typed
 * reads only when every field passes its check. Each parser wraps its checks in runCatching, so a
 * failed require, cast or JSON lookup returns null instead of a partial result.
 * workspaceWarmupRequest builds the PATCH and is also the shared validity test for the gates and
 * the receipt parser. The gates compare the command's baselines with fresh reads, so a command
 * built from stale state is never allowed through.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

internal fun workspaceWarmupPath(domain: String): String {
    require(normalizeWorkspaceDomain(domain) == domain)
    return "/api/settings/sending_domains/$domain/warmup"
}

internal fun parseWorkspaceWarmup(response: ApiResponse, domain: String): WorkspaceWarmupRead? = runCatching {
    // Called only for its check: a domain not in normalized form throws here, and the whole parse
    // returns null.
    workspaceWarmupPath(domain)
    val data = response.warmupData()
    require(data.has("warmup"))
    // An explicit JSON null means the domain has no warmup. Because runCatching is inline, this
    // return leaves the function directly.
    if (data.isNull("warmup")) return WorkspaceWarmupRead(domain, null)
    val warmup = data.getJSONObject("warmup")
    require(warmup.text("domain") == domain)
    val status = warmup.text("status")
    require(status in setOf("warming", "paused", "complete"))
    val currentDay = warmup.opt("currentDay").wholeCount()
    require(currentDay >= 1)
    val timezone = warmup.text("timezone")
    require(timezone.length in 1..64)
    // The zone and the reset instant are parsed only to reject malformed values. The raw
    // capResetAt string is what goes into the result.
    ZoneId.of(timezone)
    Instant.parse(warmup.text("capResetAt"))
    val upcomingArray = warmup.getJSONArray("upcoming")
    // Exactly seven upcoming caps are required, so six or eight entries make the read null.
    require(upcomingArray.length() == 7)
    val upcoming = (0 until upcomingArray.length()).map { upcomingArray.opt(it).wholeCount() }
    val dailyCap = warmup.opt("dailyCap").wholeCount()
    val sentToday = warmup.opt("sentToday").wholeCount()
    val pausedReason = warmup.nullableText("pausedReason")
    WorkspaceWarmupRead(
        domain,
        WorkspaceWarmup(
            domain,
            status,
            currentDay,
            dailyCap,
            sentToday,
            timezone,
            pausedReason,
            warmup.text("capResetAt"),
            upcoming,
        ),
    )
}.getOrNull()

internal fun workspaceWarmupRequest(command: WorkspaceWarmupCommand): PageRequest {
    validateIdempotencyKey(command.attempt)
    require(command.domainBaseline.domain == command.domain)
    teamItemSegment(command.domainBaseline.id)
    Instant.parse(command.domainBaseline.updatedAt)
    require(command.domainBaseline.uses.any { it.use == "sending" })
    if (command.warmupBaseline != null) require(command.warmupBaseline.domain == command.domain)
    val body = JSONObject().put("action", command.action)
    val reason = command.reason
    when (command.action) {
        "start" -> {
            require(command.warmupBaseline == null && reason == null)
        }

        "pause" -> {
            // The reason must already be trimmed and be 4 to 300 characters long, so " wait" fails
            // while "wait" passes.
            require(command.warmupBaseline?.status == "warming" && reason != null && reason == reason.trim() && reason.length in 4..300)
            body.put("reason", reason)
        }

        "resume" -> {
            // Resume is allowed from paused or complete, never from warming.
            require(command.warmupBaseline?.status in setOf("paused", "complete") && reason == null)
        }

        else -> error("Choose a supported warmup action.")
    }
    return PageRequest("PATCH", workspaceWarmupPath(command.domain), body)
}

/**
 * Both snapshots must equal the command's baselines. Any change since review, such as a newer
 * updatedAt on the row or a different warmup state, makes them unequal and blocks the start.
 */
internal fun canStartWorkspaceWarmup(
    command: WorkspaceWarmupCommand,
    rows: List<WorkspaceDomain>?,
    read: WorkspaceWarmupRead?,
    role: String?,
    fresh: Boolean,
    hasPending: Boolean,
): Boolean = fresh && !hasPending && role in setOf("admin", "owner") &&
    rows != null && read != null &&
    runCatching { workspaceWarmupRequest(command) }.isSuccess &&
    rows.firstOrNull { it.id == command.domainBaseline.id }?.snapshot() == command.domainBaseline &&
    read.domain == command.domain && read.warmup?.snapshot() == command.warmupBaseline

internal fun parseWorkspaceWarmupReceipt(
    response: ApiResponse,
    command: WorkspaceWarmupCommand,
): String? = runCatching {
    workspaceWarmupRequest(command)
    // Start and resume both expect the server to report warming.
    val expected = if (command.action == "pause") "paused" else "warming"
    require(response.warmupData().text("status") == expected)
    if (command.action == "pause") "Pause acknowledged. Read current warmup state before another change."
    else "Warmup acknowledged. Existing schedules, timezone, day and counters are preserved; read current state before another change."
}.getOrNull()

/**
 * Release requires the command to equal the reviewed one, so any edit after review blocks it.
 */
internal fun canReleaseWorkspaceWarmupHold(
    command: WorkspaceWarmupCommand?,
    reviewed: WorkspaceWarmupCommand?,
    role: String?,
    fresh: Boolean,
    busy: Boolean,
): Boolean = command != null && command == reviewed &&
    role in setOf("admin", "owner") && fresh && !busy &&
    runCatching { workspaceWarmupRequest(command) }.isSuccess

internal fun parseWorkspaceDomainHealth(response: ApiResponse): WorkspaceDomainHealth? = runCatching {
    val data = response.warmupData()
    val countsObject = data.getJSONObject("counts")
    val counts = buildMap {
        for (key in countsObject.keys().asSequence()) {
            // Unknown count keys reject the whole read. Absent keys are simply missing from the
            // map.
            require(key in setOf("pending", "verified", "error"))
            put(key, countsObject.opt(key).wholeCount())
        }
    }
    val errorsArray = data.getJSONArray("errors")
    val errors = (0 until errorsArray.length()).map {
        val entry = errorsArray.getJSONObject(it)
        val id = entry.text("domainId")
        require(id.length <= 100)
        teamItemSegment(id)
        val domain = entry.text("domain")
        require(normalizeWorkspaceDomain(domain) == domain)
        val use = entry.text("use")
        require(use in setOf("sending", "pages", "tracking"))
        val dnsArray = entry.getJSONArray("dns")
        val dns = (0 until dnsArray.length()).map { index ->
            val record = dnsArray.getJSONObject(index)
            val type = record.text("type")
            val host = record.text("host")
            require(type.isNotBlank() && host.isNotBlank())
            // An absent valid field becomes null. A present value that is not a Boolean, including
            // JSON null, fails the parse.
            WorkspaceDomainDns(
                type = type,
                host = host,
                value = record.text("value"),
                valid = if (record.has("valid")) record.opt("valid") as? Boolean ?: error("valid") else null,
            )
        }
        WorkspaceDomainHealthError(
            domainId = id,
            domain = domain,
            use = use,
            lastError = entry.nullableText("lastError"),
            dns = dns,
        )
    }
    // Each domain id and use pair may appear only once. The same id listed with both sending and
    // tracking is still accepted.
    require(errors.map { it.domainId to it.use }.distinct().size == errors.size)
    WorkspaceDomainHealth(counts, errors)
}.getOrNull()

private fun ApiResponse.warmupData(): JSONObject {
    val body = body
    // The response counts only when the transport succeeded and the body's ok field is exactly
    // true.
    require(isSuccess && body != null && body.opt("ok") == true)
    return body.getJSONObject("data")
}

/**
 * A missing, null or non-string value throws, with the key as the message.
 */
private fun JSONObject.text(key: String) = opt(key) as? String ?: error(key)

private fun JSONObject.nullableText(key: String): String? {
    // The key must be present, and only an explicit null maps to null.
    require(has(key))
    return if (isNull(key)) null else text(key)
}

private fun Any?.wholeCount(): Int {
    val number = this as? Number
    require(number != null)
    val value = number.toDouble()
    // Only whole values from 0 to Int.MAX_VALUE pass, so 3.0 gives 3 while 2.5, -1 or NaN throw.
    require(value.isFinite() && value >= 0 && value <= Int.MAX_VALUE && value == kotlin.math.floor(value))
    return value.toInt()
}

/**
 * True for status 0, any status below 400, 408, and 500 or above. Only the other 4xx codes, such
 * as 409, return false.
 */
internal fun retainWorkspaceWarmupCommand(status: Int): Boolean =
    status == 0 || status == 408 || status < 400 || status >= 500
