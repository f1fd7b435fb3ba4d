/*
 * Holds one target as loaded: its goal, date range, optional owner, linked entities and progress
 * values that may be missing.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

data class CrmTarget(
    val id: String,
    val name: String,
    val objective: String,
    val metric: String,
    val goalValue: Long,
    val rangeStart: String,
    val rangeEnd: String,
    val ownerId: String?,
    val ownerName: String?,
    val ownerAvailable: Boolean,
    val links: List<CrmTargetLink>,
    val currentValue: Long?,
    val progressPercent: Double?,
    val progressState: String,
    val version: Int,
) {
    /**
     * Requires both values to be present and a state other than "unavailable".
     */
    val progressAvailable: Boolean
        get() = currentValue != null && progressPercent != null && progressState != "unavailable"
}

/*
 * Parses Target lists from JSON responses, builds editable drafts and validates those drafts into
 * create or update payloads. Parsing is all-or-nothing: any malformed item, option or flag makes
 * the parse return null instead of a partial result. Drafts hold dates as UTC calendar days, while
 * targets and payloads hold UTC instants. targetPayload needs the same CrmTargets the draft was
 * made from, because permissions, owners and link choices come from it. The last two functions
 * decide, from a response, whether a pending command is kept or reported as a conflict.
 */
/**
 * Keys are the values sent and received, and values are display labels; parsing and validation
 * test only key membership, and linkedMapOf keeps this order for anything that iterates the map.
 */
val TARGET_METRICS = linkedMapOf(
    "meetings_booked" to "Meetings booked",
    "opportunities_created" to "Opportunities created",
    "opportunities_won" to "Opportunities won",
    "sent_emails" to "Emails sent",
    "tasks_completed" to "Tasks completed",
)

val TARGET_LINK_TYPES = linkedMapOf(
    "project" to "Project",
    "company" to "Company",
    "pipeline" to "Pipeline",
)

val TARGET_PROGRESS_STATES = linkedMapOf(
    "not_started" to "Not started",
    "ahead" to "Ahead",
    "on_track" to "On track",
    "at_risk" to "At risk",
    "complete" to "Complete",
    "unavailable" to "Unavailable",
)

/**
 * Yields a value only when it is a non-blank String, so numbers, booleans and JSON null all give
 * null.
 */
private fun JSONObject.targetText(key: String): String? =
    (opt(key) as? String)?.takeIf(String::isNotBlank)

/**
 * Accepts only non-negative, finite, integral numbers up to 2^53−1, so 3.0 gives 3, while 3.5 or
 * −1 give null.
 */
private fun targetWhole(value: Any?): Long? =
    (value as? Number)?.toDouble()?.takeIf {
        it.isFinite() && it >= 0 && it <= 9_007_199_254_740_991.0 && it == it.toLong().toDouble()
    }?.toLong()

/**
 * Every required field must be present and well-typed, or the whole target is rejected with null;
 * the objective may be blank, unlike the name.
 */
internal fun parseCrmTarget(item: JSONObject?): CrmTarget? {
    item ?: return null
    val id = item.targetText("id") ?: return null
    val name = item.targetText("name") ?: return null
    val objective = item.opt("objective") as? String ?: return null
    val metric = item.targetText("metric").takeIf { it in TARGET_METRICS } ?: return null
    val goal = targetWhole(item.opt("goalValue"))?.takeIf { it > 0 } ?: return null
    // Range strings are kept exactly as received once Instant.parse accepts them, which is why
    // toDraft can parse them again without failing.
    val rangeStart = item.targetText("rangeStart")
        ?.takeIf { runCatching { Instant.parse(it) }.isSuccess } ?: return null
    val rangeEnd = item.targetText("rangeEnd")
        ?.takeIf { runCatching { Instant.parse(it) }.isSuccess } ?: return null
    // The version is capped at Int.MAX_VALUE so that version.toInt() below cannot overflow.
    val version = targetWhole(item.opt("version"))?.takeIf { it in 1..Int.MAX_VALUE.toLong() }
        ?: return null
    val owner = item.optJSONObject("owner") ?: return null
    val ownerStatus = owner.targetText("status")?.takeIf { it == "available" || it == "missing" }
        ?: return null
    val linksArray = item.optJSONArray("links") ?: return null
    val links = (0 until linksArray.length()).map { index ->
        val link = linksArray.optJSONObject(index) ?: return null
        val linkType = link.targetText("entityType").takeIf { it in TARGET_LINK_TYPES } ?: return null
        val entityId = link.targetText("entityId") ?: return null
        val status = link.targetText("status")?.takeIf { it == "available" || it == "missing" }
            ?: return null
        CrmTargetLink(linkType, entityId, link.targetText("name"), status == "available")
    }
    // These three keys must exist but may be JSON null; a non-null ownerId must be a String, and a
    // blank one is later stored as null.
    if (!item.has("currentValue") || !item.has("progressPercent") || !item.has("ownerId")
        || (!item.isNull("ownerId") && item.opt("ownerId") !is String)
    ) return null
    val current = if (item.isNull("currentValue")) null
    else targetWhole(item.opt("currentValue")) ?: return null
    // Any finite number passes here, with no 0–100 bound.
    val percent = if (item.isNull("progressPercent")) null
    else (item.opt("progressPercent") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() } ?: return null
    val progressState = item.targetText("progressState")
        ?.takeIf { it in TARGET_PROGRESS_STATES } ?: return null
    return CrmTarget(
        id = id,
        name = name,
        objective = objective,
        metric = metric,
        goalValue = goal,
        rangeStart = rangeStart,
        rangeEnd = rangeEnd,
        ownerId = item.targetText("ownerId"),
        ownerName = owner.targetText("name"),
        ownerAvailable = ownerStatus == "available",
        links = links,
        currentValue = current,
        progressPercent = percent,
        progressState = progressState,
        version = version.toInt(),
    )
}

internal fun parseCrmTargets(body: JSONObject?): CrmTargets? {
    // Accepts either an envelope with a data object or the bare object itself.
    val data = body?.let { it.optJSONObject("data") ?: it } ?: return null
    if (data.opt("aggregation") != "workspace") return null
    if (data.opt("canManage") !is Boolean || data.opt("optionsUnavailable") !is Boolean) return null
    val itemsArray = data.optJSONArray("items") ?: return null
    // One unparseable item or a repeated id rejects the entire list.
    val items = (0 until itemsArray.length()).map { parseCrmTarget(itemsArray.optJSONObject(it)) ?: return null }
    if (items.map(CrmTarget::id).distinct().size != items.size) return null
    val options = data.optJSONObject("options") ?: return null
    // A missing array or any option without id and name rejects that list; repeated ids keep only
    // their first entry.
    fun choices(key: String): List<TargetOption>? {
        val array = options.optJSONArray(key) ?: return null
        return (0 until array.length()).map { index ->
            val option = array.optJSONObject(index) ?: return null
            TargetOption(option.targetText("id") ?: return null, option.targetText("name") ?: return null)
        }.distinctBy { it.id }
    }
    return CrmTargets(
        items = items,
        owners = choices("owners") ?: return null,
        projects = choices("projects") ?: return null,
        companies = choices("companies") ?: return null,
        pipelines = choices("pipelines") ?: return null,
        canManage = data.getBoolean("canManage"),
        optionsUnavailable = data.getBoolean("optionsUnavailable"),
    )
}

fun newTargetDraft(data: CrmTargets, today: LocalDate = LocalDate.now(ZoneOffset.UTC)): CrmTargetDraft {
    // Rounds down to the first month of the quarter: August gives (7/3)*3+1 = 7, so the range runs
    // from July 1 to October 1.
    val start = LocalDate.of(today.year, ((today.monthValue - 1) / 3) * 3 + 1, 1)
    return CrmTargetDraft(
        rangeStart = start.toString(),
        rangeEnd = start.plusMonths(3).toString(),
        ownerId = data.owners.firstOrNull()?.id.orEmpty(),
    )
}

fun CrmTarget.toDraft() = CrmTargetDraft(
    name = name,
    objective = objective,
    metric = metric,
    goalValue = goalValue.toString(),
    rangeStart = Instant.parse(rangeStart).atOffset(ZoneOffset.UTC).toLocalDate().toString(),
    rangeEnd = Instant.parse(rangeEnd).atOffset(ZoneOffset.UTC).toLocalDate().toString(),
    ownerId = ownerId.orEmpty(),
    links = links.map { TargetLinkInput(it.entityType, it.entityId) },
)

/** Validates the draft and builds the create payload, or only the changed fields when [baseline] is given. */
fun targetPayload(
    draft: CrmTargetDraft,
    data: CrmTargets,
    baseline: CrmTarget? = null,
    retrying: Boolean = false,
): JSONObject {
    // Each require throws IllegalArgumentException with a message meant for the user, and the
    // first failure wins.
    require(data.canManage) { "Workspace Admin or Owner access is required to manage Targets. Your values remain here." }
    require(!data.optionsUnavailable) { "Target choices are temporarily unavailable. Refresh Targets before saving." }
    val name = draft.name.trim()
    val objective = draft.objective.trim()
    require(name.length in 1..160) { "Enter a Target name of up to 160 characters." }
    require(objective.length in 1..500) { "Enter the outcome this Target supports, up to 500 characters." }
    require(draft.metric in TARGET_METRICS) { "Choose a supported metric." }
    val goal = draft.goalValue.toLongOrNull()?.takeIf { it in 1..1_000_000_000L }
        ?: throw IllegalArgumentException("Enter a whole number between 1 and 1,000,000,000.")
    val start = runCatching { LocalDate.parse(draft.rangeStart) }.getOrElse { throw IllegalArgumentException("Choose a valid start date.") }
    val end = runCatching { LocalDate.parse(draft.rangeEnd) }.getOrElse { throw IllegalArgumentException("Choose a valid end date.") }
    val baselineDraft = baseline?.toDraft()
    // The span check runs only for new targets or changed dates, so an existing target whose
    // stored range breaks the rule can still be edited.
    if (baselineDraft == null || draft.rangeStart != baselineDraft.rangeStart || draft.rangeEnd != baselineDraft.rangeEnd) {
        // The end must fall 1 to 366 days after the start; the quarter from newTargetDraft spans
        // 92 days.
        require(ChronoUnit.DAYS.between(start, end) in 1..366) {
            "Choose an end after the start, within 366 days."
        }
    }
    if (!retrying) {
        // Names clash case-insensitively after trimming, ignoring the target being edited, and the
        // check is skipped while retrying.
        require(data.items.none { it.id != baseline?.id && it.name.trim().equals(name, ignoreCase = true) }) {
            "A Target with this name already exists."
        }
    }
    // When editing, keeping the current owner is allowed even if that owner is no longer among the
    // options.
    val availableOwner = (baseline != null && draft.ownerId == baseline.ownerId.orEmpty()) ||
        data.owners.any { it.id == draft.ownerId }
    require(availableOwner) { "Choose an active workspace member." }
    require(draft.links.size <= 20 && draft.links.distinct().size == draft.links.size) {
        "Choose up to 20 distinct context links."
    }
    // Each link must be a known type and either offered now or already on the baseline, so
    // existing links survive after their records disappear from the options.
    require(draft.links.all { link ->
        link.entityType in TARGET_LINK_TYPES && (data.choices(link.entityType).any { it.id == link.entityId } ||
            baseline?.links.orEmpty().any { it.entityType == link.entityType && it.entityId == link.entityId })
    }) { "Choose available records for new context links." }

    // Built for updates too, so the changed-field payload reuses the same formatted dates and
    // links.
    val createPayload = JSONObject()
        .put("name", name)
        .put("objective", objective)
        .put("metric", draft.metric)
        .put("goalValue", goal)
        .put("rangeStart", start.atStartOfDay(ZoneOffset.UTC).toInstant().toString())
        .put("rangeEnd", end.atStartOfDay(ZoneOffset.UTC).toInstant().toString())
        .put("ownerId", draft.ownerId)
        .put("links", JSONArray(draft.links.map { JSONObject().put("entityType", it.entityType).put("entityId", it.entityId) }))
    if (baseline == null) return createPayload
    val before = baseline.toDraft()
    // An update always carries the baseline version plus only the fields that differ from the
    // baseline's draft.
    return JSONObject().put("version", baseline.version).also { payload ->
        if (name != before.name.trim()) payload.put("name", name)
        if (objective != before.objective.trim()) payload.put("objective", objective)
        if (draft.metric != before.metric) payload.put("metric", draft.metric)
        if (goal.toString() != before.goalValue) payload.put("goalValue", goal)
        // Both range ends are sent together when either one changes.
        if (draft.rangeStart != before.rangeStart || draft.rangeEnd != before.rangeEnd) {
            payload.put("rangeStart", createPayload.getString("rangeStart"))
            payload.put("rangeEnd", createPayload.getString("rangeEnd"))
        }
        if (draft.ownerId != before.ownerId) payload.put("ownerId", draft.ownerId)
        // Lists are compared in order, so reordering links counts as a change.
        if (draft.links != before.links) payload.put("links", createPayload.getJSONArray("links"))
    }.also { require(it.length() > 1) { "Change at least one Target field before saving." } }
}

/** Whether a pending Target command should be kept for another attempt after the given response. */
fun retainTargetCommand(
    status: Int,
    code: String?,
    validReceipt: Boolean,
    recovering: Boolean = false,
): Boolean = when {
    // A valid receipt always ends the command, even while recovering.
    validReceipt -> false
    recovering -> true
    // Status 0, timeouts and server errors keep the command; so do the two idempotency codes in
    // any letter case, and a 2xx reply without a valid receipt, while other replies such as 422
    // drop it.
    status == 0 || status == 408 || status >= 500 -> true
    else -> code?.lowercase() in setOf("idempotency_in_progress", "idempotency_outcome_unknown") || status in 200..299
}

/**
 * A 409 with a null or other code is a conflict, but a 409 carrying an idempotency code is not,
 * and retainTargetCommand keeps that one.
 */
fun targetCommandConflict(status: Int, code: String?): Boolean =
    status == 409 && code?.lowercase() !in setOf("idempotency_in_progress", "idempotency_outcome_unknown")
