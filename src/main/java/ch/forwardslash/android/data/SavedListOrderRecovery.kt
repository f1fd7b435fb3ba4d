/*
 * Plans, packages and gates a reorder of saved lists before it is sent to the server.
 * savedListOrderPlan turns a proposed id order into sort entries, but only for changed runs of
 * manageable rows. moveSavedListOrder builds its proposal by swapping one manageable row with its
 * manageable neighbour. captureSavedListOrder freezes the rows, ids, JSON payload and a random key
 * into a command. savedListOrderRequest rebuilds the plan from that baseline and requires the
 * payload to still match. The can* checks compare current rows, actor, generation and visibility
 * against the command or review.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun savedListOrderPlan(
    proposed: List<String>,
    previous: List<NativeSavedViewDefinition>,
): SavedListOrderPlan? = runCatching {
    // Every failed check throws inside runCatching, so any invalid input gives null rather than an
    // exception.
    require(previous.isNotEmpty() && proposed.size == previous.size)
    val ids = previous.map { it.id }
    require(ids.distinct().size == previous.size)
    require(proposed.toSet() == ids.toSet() && proposed.distinct().size == proposed.size)
    require(previous.all { it.sort != null })
    // Equal neighbouring sorts pass this check, but they fail the strict test in keepExisting
    // below.
    require(previous.zipWithNext().all { (a, b) -> requireNotNull(a.sort) <= requireNotNull(b.sort) })
    val byId = previous.associateBy { it.id }
    val reordered = proposed.map(byId::getValue)
    // Only manageable rows move; the rest keep their positions.
    val movable = reordered.filter { it.canManage }.iterator()
    // Fixed rows keep their index, and manageable slots are filled in proposed order; previous [A,
    // X, B, C] with X fixed and proposal [C, X, A, B] gives [C, X, A, B].
    val target = previous.map {
        if (it.canManage) movable.next() else it
    }
    val entries = mutableListOf<SavedListOrderEntry>()
    var i = 0
    while (i < target.size) {
        if (!target[i].canManage) {
            i++
            continue
        }
        val start = i
        while (i < target.size && target[i].canManage) i++
        val segment = start until i
        // Runs whose ids are unchanged add no entries, so proposing the current order yields an
        // empty entry list.
        if (segment.any { target[it].id != previous[it].id }) {
            // Sort values must stay strictly between the neighbouring fixed rows.
            val lower = if (start > 0) previous[start - 1].sort!!.toLong() else Int.MIN_VALUE.toLong() - 1L
            val upper = if (i < target.size) previous[i].sort!!.toLong() else Int.MAX_VALUE.toLong() + 1L
            val count = (i - start).toLong()
            // There must be at least count free integers strictly between the fixed neighbours.
            require(upper - lower - 1L >= count)
            val existing = previous.subList(start, i).map { it.sort!!.toLong() }
            // Old sort values are reused in slot order only if they are strictly increasing and
            // inside the bounds; otherwise consecutive numbers from base are used.
            val keepExisting = existing.all { it > lower && it < upper } &&
                existing.zipWithNext().all { (a, b) -> a < b }
            // A leading run of 3 before a fixed row with sort 1 gets base min(0, -2) = -2, so its
            // sorts are -2, -1, 0.
            val base = if (start > 0) lower + 1L else minOf(0L, upper - count)
            segment.forEach { index ->
                val item = target[index]
                val sort = if (keepExisting) existing[index - start] else base + (index - start)
                require(sort in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
                // Version is passed through unchanged and must lie from 1 to Int.MAX_VALUE - 1.
                require(item.version in 1 until Int.MAX_VALUE)
                entries += SavedListOrderEntry(item.id, sort.toInt(), item.pinned, item.version)
            }
        }
    }
    SavedListOrderPlan(target.map { it.id }, entries.toList())
}.getOrNull()

fun moveSavedListOrder(
    rows: List<NativeSavedViewDefinition>,
    id: String,
    direction: Int,
): SavedListOrderPlan? {
    if (direction !in setOf(-1, 1)) return null
    val movable = rows.filter { it.canManage }.map { it.id }
    val from = movable.indexOf(id)
    val to = from + direction
    // Returns null for an unknown or unmanageable id, or for a step past either end of the
    // manageable rows.
    if (from < 0 || to !in movable.indices) return null
    val target = rows.map { it.id }.toMutableList()
    val sourceIndex = target.indexOf(id)
    // The manageable neighbour may sit beyond fixed rows, so both ids are swapped at their
    // positions in the full list.
    val destinationIndex = target.indexOf(movable[to])
    val tmp = target[sourceIndex]
    target[sourceIndex] = movable[to]
    target[destinationIndex] = tmp
    // Null also covers a plan with no changed entries.
    return savedListOrderPlan(target, rows)?.takeIf { it.entries.isNotEmpty() }
}

private fun orderPayload(plan: SavedListOrderPlan): JSONObject {
    val order = JSONArray(
        plan.entries.map {
            JSONObject()
                .put("id", it.id)
                .put("sort", it.sort)
                .put("pinned", it.pinned)
                .put("version", it.version)
        },
    )
    return JSONObject().put("order", order)
}

fun captureSavedListOrder(
    workspaceId: String,
    actorId: String,
    rows: List<NativeSavedViewDefinition>,
    plan: SavedListOrderPlan,
): SavedListOrderCommand {
    teamItemSegment(workspaceId)
    teamItemSegment(actorId)
    require(rows.all { it.workspaceId == workspaceId })
    // The plan must be exactly what these rows produce for its ids.
    require(savedListOrderPlan(plan.ids, rows) == plan && plan.entries.isNotEmpty())
    // Each capture gets a new random UUID as its key, and the rows are copied into the baseline.
    return SavedListOrderCommand(
        workspaceId,
        actorId,
        rows.map { it.copy() },
        plan.ids.toList(),
        orderPayload(plan).toString(),
        UUID.randomUUID().toString(),
    )
}

fun savedListOrderRequest(command: SavedListOrderCommand): PageRequest {
    teamItemSegment(command.workspaceId)
    teamItemSegment(command.actorId)
    validateIdempotencyKey(command.key)
    require(command.baseline.all { it.workspaceId == command.workspaceId })
    command.baseline.forEach { teamItemSegment(it.id) }
    val plan = requireNotNull(savedListOrderPlan(command.ids, command.baseline))
    // The payload must equal the regenerated JSON string exactly, so any edit to the stored
    // command is rejected.
    require(plan.entries.isNotEmpty() && command.payload == orderPayload(plan).toString())
    return PageRequest("POST", "/api/lists/saved/reorder", JSONObject(command.payload))
}

// Clears the fields that are ignored when comparing rows against the captured baseline.
private fun orderBaseline(row: NativeSavedViewDefinition): NativeSavedViewDefinition =
    row.copy(sort = null, count = null, countUnavailable = false)

fun canStartSavedListOrder(
    command: SavedListOrderCommand,
    rows: List<NativeSavedViewDefinition>?,
    fresh: Boolean,
    actor: String?,
    otherHold: Boolean,
): Boolean = runCatching {
    // Any failure, including a throw from savedListOrderRequest, makes the result false.
    require(fresh && actor == command.actorId && !otherHold && rows != null)
    savedListOrderRequest(command)
    // Sort, shared and stale are ignored, so only other row changes block the start.
    rows.map(::orderBaseline) == command.baseline.map(::orderBaseline)
}.getOrDefault(false)

fun canConfirmSavedListOrder(
    review: SavedListOrderReview?,
    active: SavedListOrderReview?,
    rows: List<NativeSavedViewDefinition>?,
    fresh: Boolean,
    actor: String?,
    otherHold: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean = review != null && review == active && review.generation == generation &&
    visible && canStartSavedListOrder(review.command, rows, fresh, actor, otherHold)

fun canReleaseSavedListOrder(
    command: SavedListOrderCommand?,
    review: SavedListOrderReview?,
    rows: List<NativeSavedViewDefinition>?,
    fresh: Boolean,
    actor: String?,
    busy: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean = runCatching {
    // Unlike confirming, releasing checks the rows only for workspace and unique ids, not against
    // the baseline.
    require(command != null && review != null && review.command == command && review.generation == generation)
    require(fresh && !busy && visible && actor == command.actorId && rows != null)
    require(rows.all { it.workspaceId == command.workspaceId })
    require(rows.map { it.id }.distinct().size == rows.size)
    savedListOrderRequest(command)
    true
}.getOrDefault(false)

fun parseSavedListOrderReceipt(
    response: ApiResponse,
    command: SavedListOrderCommand,
): Boolean = runCatching {
    savedListOrderRequest(command)
    // Both the top-level and the nested data "ok" must be boolean true; a missing data object
    // throws and gives false.
    response.isSuccess &&
        response.body?.opt("ok") == true &&
        response.body?.getJSONObject("data")?.opt("ok") == true
}.getOrDefault(false)

fun isCurrentSavedListOrderResponse(
    visible: Boolean,
    generation: Long,
    capturedGeneration: Long,
): Boolean = visible && generation == capturedGeneration
