/*
 * Groups a workspace name with its rules, holds and runs as one immutable snapshot.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class RetentionSettings(
    val workspaceName: String,
    val rules: List<RetentionRule>,
    val holds: List<RetentionHold>,
    val runs: List<RetentionRun>,
)

/*
 * Parses server JSON into RetentionSettings, RetentionRule, RetentionHold and RetentionRun, and
 * builds the request bodies for saving rules and for placing and releasing legal holds. Every
 * parser returns null at the first malformed row or field, so callers never receive partly valid
 * data. The confirmation functions and retentionCommandMatchesSettings compare a server reply, or
 * freshly parsed settings, against the RetentionCommand whose payload was sent. RETENTION_ENTITIES
 * and RETENTION_ACTIONS are the shared whitelists, and the key order of RETENTION_ENTITIES fixes
 * the order of parsed rules.
 */
/**
 * Key order matters: parseRetentionSettings emits one rule per key in this order, and
 * retentionRulesPayload requires drafts covering exactly these keys.
 */
val RETENTION_ENTITIES = linkedMapOf(
    "activities" to "Activities",
    "emails" to "Emails",
    "trash" to "Trash",
    "call_recordings" to "Call recordings"
)

/**
 * Rule parsing and payload building reject any action code not listed here.
 */
val RETENTION_ACTIONS = linkedMapOf("anonymise" to "Anonymise", "purge" to "Purge")

/**
 * Non-string values, such as numbers, and blank strings both yield null, so callers treat them as
 * missing.
 */
private fun retentionText(obj: JSONObject, name: String): String? = obj.opt(name).takeIf { it is String && it.isNotBlank() } as String?

// Accepts only non-negative whole numbers within the exactly representable double range.
private fun retentionWhole(value: Any?): Long? {
    val number = value as? Number ?: return null
    val whole = number.toLong()
    // The round trip rejects fractions: 2.5 truncates to 2, and 2.0 != 2.5, so it fails, while 30
    // and 30.0 both pass; negative values also fail.
    return whole.takeIf { it in 0..9_007_199_254_740_991L && it.toDouble() == number.toDouble() }
}

private fun retentionDate(value: Any?): String? {
    val text = value as? String ?: return null
    // The text must parse with Instant.parse, and it is returned unchanged rather than normalised.
    return text.takeIf { runCatching { Instant.parse(it) }.isSuccess }
}

private fun parseRetentionRuns(rows: JSONArray?): List<RetentionRun>? {
    // A missing array yields null, not an empty list, so an absent runs array fails the whole
    // parse.
    if (rows == null) return null
    val result = mutableListOf<RetentionRun>()
    for (index in 0 until rows.length()) {
        val row = rows.optJSONObject(index) ?: return null
        val id = retentionText(row, "id") ?: return null
        val entity = retentionText(row, "entity")?.takeIf { it in RETENTION_ENTITIES } ?: return null
        val status = retentionText(row, "status")?.takeIf { it in setOf("running", "completed", "failed") } ?: return null
        val scanned = retentionWhole(row.opt("scanned")) ?: return null
        val actioned = retentionWhole(row.opt("actioned")) ?: return null
        val skippedByHold = retentionWhole(row.opt("skippedByHold")) ?: return null
        val skippedByDsar = retentionWhole(row.opt("skippedByDsar")) ?: return null
        val dryRun = row.opt("dryRun") as? Boolean ?: return null
        val startedAt = retentionDate(row.opt("startedAt")) ?: return null
        // finishedAt is optional: a missing or unparseable value becomes null, and the row is
        // still accepted.
        val finishedAt = retentionDate(row.opt("finishedAt"))
        result += RetentionRun(id, entity, status, scanned, actioned, skippedByHold, skippedByDsar, dryRun, startedAt, finishedAt)
    }
    // Duplicate run ids discard the whole list.
    return result.takeIf { runs -> runs.map { it.id }.distinct().size == runs.size }
}

fun parseRetentionSettings(body: JSONObject?): RetentionSettings? {
    val data = body?.optJSONObject("data") ?: return null
    val workspaceName = retentionText(data, "workspaceName") ?: return null
    val policyRows = data.optJSONArray("policies") ?: return null
    val supplied = mutableListOf<RetentionRule>()
    for (index in 0 until policyRows.length()) {
        val row = policyRows.optJSONObject(index) ?: return null
        val entity = retentionText(row, "entity")?.takeIf { it in RETENTION_ENTITIES } ?: return null
        val action = retentionText(row, "action")?.takeIf { it in RETENTION_ACTIONS } ?: return null
        // The age must be a whole number from 1 to 3650, the same range that retentionRulesPayload
        // enforces.
        val days = retentionWhole(row.opt("olderThanDays"))?.takeIf { it in 1L..3650L } ?: return null
        val enabled = row.opt("enabled") as? Boolean ?: return null
        supplied += RetentionRule(entity, action, days.toInt(), enabled)
    }
    // Each entity may appear at most once, so the firstOrNull merge below has only one candidate
    // per entity.
    if (supplied.map { it.entity }.distinct().size != supplied.size) return null

    val holdRows = data.optJSONArray("holds") ?: return null
    val holds = mutableListOf<RetentionHold>()
    for (index in 0 until holdRows.length()) {
        val row = holdRows.optJSONObject(index) ?: return null
        // Only unreleased holds are accepted: releasedAt must be present and explicitly JSON null,
        // and a missing key or any other value rejects the whole response.
        if (!row.has("releasedAt") || !row.isNull("releasedAt")) return null
        holds += RetentionHold(
            id = retentionText(row, "id") ?: return null,
            entityType = retentionText(row, "entityType") ?: return null,
            entityId = retentionText(row, "entityId") ?: return null,
            reason = retentionText(row, "reason") ?: return null,
            createdAt = retentionDate(row.opt("createdAt")) ?: return null
        )
    }
    if (holds.map { it.id }.distinct().size != holds.size) return null

    // Produces exactly one rule per known entity. Entities the server omitted get a disabled
    // default: activities are anonymised after 365 days, trash is purged after 30 days, and emails
    // and call_recordings are purged after 365 days.
    val rules = RETENTION_ENTITIES.keys.map { entity ->
        supplied.firstOrNull { it.entity == entity } ?: RetentionRule(
            entity,
            if (entity == "activities") "anonymise" else "purge",
            if (entity == "trash") 30 else 365,
            false
        )
    }
    // A missing latestRuns array makes the whole settings parse fail.
    val runs = parseRetentionRuns(data.optJSONArray("latestRuns")) ?: return null
    return RetentionSettings(workspaceName, rules, holds, runs)
}

/**
 * Applies the same row validation as latestRuns, but reads data.runs instead.
 */
fun parseRetentionRunHistory(body: JSONObject?): List<RetentionRun>? = parseRetentionRuns(body?.optJSONObject("data")?.optJSONArray("runs"))

/**
 * days becomes text so it can be edited, and retentionRulesPayload parses it back.
 */
fun RetentionRule.toDraft() = RetentionRuleDraft(entity, action, days.toString(), enabled)

fun retentionRulesPayload(
    drafts: List<RetentionRuleDraft>,
    workspaceName: String,
    reason: String,
    confirmation: String
): JSONObject {
    // Equal size and equal key sets together rule out both duplicate and omitted entities.
    require(drafts.size == RETENTION_ENTITIES.size && drafts.map { it.entity }.toSet() == RETENTION_ENTITIES.keys) { "Review every supported retention rule." }
    val normalisedReason = reason.trim()
    // The length is checked after trimming, so "  ab  " fails.
    require(normalisedReason.length in 3..500) { "Enter a reason of 3 to 500 characters." }
    val rules = drafts.map { draft ->
        require(draft.entity in RETENTION_ENTITIES && draft.action in RETENTION_ACTIONS) {
            "Choose a supported retention entity and action."
        }
        // toIntOrNull rejects blank text and decimals such as "30.5".
        val olderThanDays = draft.days.toIntOrNull()?.takeIf { it in 1..3650 }
            ?: throw IllegalArgumentException("Enter an age between 1 and 3650 days.")
        JSONObject()
            .put("entity", draft.entity)
            .put("action", draft.action)
            .put("olderThanDays", olderThanDays)
            .put("enabled", draft.enabled)
    }
    // Confirmation is required only if some enabled draft anonymises, and the match is exact and
    // case-sensitive. An empty workspace name can never satisfy it.
    drafts.firstOrNull { it.enabled && it.action == "anonymise" }?.let {
        require(confirmation == workspaceName && workspaceName.isNotEmpty()) {
            "Type the workspace name exactly to enable anonymisation."
        }
    }
    // confirmation is sent untrimmed, even when no anonymising rule requires it.
    return JSONObject()
        .put("rules", JSONArray(rules))
        .put("reason", normalisedReason)
        .put("confirmation", confirmation)
}

fun retentionRulesConfirmed(body: JSONObject?, command: RetentionCommand): Boolean {
    // Success means the saved count equals the number of rules sent; for example, four rules sent
    // and saved 4 gives true. A command whose action is not "rules" compares against null, so it
    // gives false.
    val saved = retentionWhole(body?.optJSONObject("data")?.opt("saved")) ?: return false
    return saved == command
        .takeIf { it.action == "rules" }
        ?.payload
        ?.optJSONArray("rules")
        ?.length()
        ?.toLong()
}

fun legalHoldPayload(type: String, id: String, reason: String): JSONObject {
    val entityTypeValue = type.trim()
    val entityIdValue = id.trim()
    // Lengths are measured on the trimmed values, but the control-character check runs on the raw
    // input, so "abc\t" is rejected even though trimming would remove the tab.
    require(
        entityTypeValue.length in 1..60 && entityIdValue.length in 1..200 &&
            type.all { !it.isISOControl() } && id.all { !it.isISOControl() }
    ) { "Enter a record type and record ID." }
    val normalisedReason = reason.trim()
    require(normalisedReason.length in 3..500) { "Enter a hold reason of 3 to 500 characters." }
    return JSONObject()
        .put("entity_type", entityTypeValue)
        .put("entity_id", entityIdValue)
        .put("reason", normalisedReason)
}

fun legalHoldPlacementConfirmed(body: JSONObject?, command: RetentionCommand, workspaceId: String): Boolean {
    val data = body?.optJSONObject("data") ?: return false
    val created = data.opt("created") as? Boolean ?: return false
    val hold = data.optJSONObject("hold") ?: return false
    // The hold must belong to workspaceId and name exactly the record type and ID that were sent.
    if (retentionText(hold, "id") == null || hold.opt("organization_id") != workspaceId) return false
    if (hold.opt("entity_type") != command.payload.opt("entity_type") || hold.opt("entity_id") != command.payload.opt("entity_id")) return false
    if (!hold.has("released_at") || !hold.isNull("released_at")) return false
    if (retentionDate(hold.opt("created_at")) == null) return false
    // When created is true, the reason must equal the one sent; otherwise any non-blank reason is
    // accepted.
    return if (created) hold.opt("reason") == command.payload.opt("reason") else retentionText(hold, "reason") != null
}

fun legalHoldReleasePayload(reason: String): JSONObject {
    val normalisedReason = reason.trim()
    require(normalisedReason.length in 3..500) { "Enter a release reason of 3 to 500 characters." }
    return JSONObject().put("reason", normalisedReason)
}

/**
 * Reports whether reloaded settings already reflect the command.
 */
fun retentionCommandMatchesSettings(command: RetentionCommand, settings: RetentionSettings): Boolean = when (command.action) {
    "rules" -> {
        val rows = command.payload.optJSONArray("rules") ?: return false
        // The payload must have one row per entity, and each row must match a parsed rule on all
        // four fields. olderThanDays goes through retentionWhole, so 30 and 30.0 both match.
        rows.length() == RETENTION_ENTITIES.size && (0 until rows.length()).all { index ->
            val row = rows.optJSONObject(index) ?: return false
            val eligible = settings.rules.firstOrNull {
                it.entity == row.opt("entity") &&
                    it.action == row.opt("action") &&
                    retentionWhole(row.opt("olderThanDays")) == it.days.toLong() &&
                    it.enabled == row.opt("enabled")
            }
            eligible != null
        }
    }
    "place_hold" -> settings.holds.any {
        it.entityType == command.payload.opt("entity_type") && it.entityId == command.payload.opt("entity_id")
    }
    "release_hold" -> command.id != null && settings.holds.none { it.id == command.id }
    else -> false
}
