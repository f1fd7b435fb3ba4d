/*
 * Builds a PATCH that converts one page block to another kind, then checks server responses
 * against what that conversion should produce. The constructor checks the key, size limits and the
 * saved config against the computed conversion, derives repaired configs for incoming action rows,
 * and fixes the request body and its serialized form. receipt verifies the write response and
 * records the acknowledged rows; affected then compares a later page read with the original
 * snapshot overlaid by those rows. beginRead and ready pair consecutive reads, and every check
 * fails once lifetime returns false.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONObject

class NativePageKindCommand(
	val key: String,
	val source: NativePageKindSource,
	val target: NativePageSlideRow,
	val destination: String,
	val savedConfig: String,
	val draftId: String,
	val draftRevision: Long,
	private val lifetime: () -> Boolean = { true },
) {
	// Repaired config JSON keyed by row id; receipt requires the response's repointed ids to be
	// exactly these keys.
	private val repairs: Map<String, String>
	val body: String
	val serialized: String
	// Set by the first accepted receipt; a later receipt is accepted only if its rows are
	// canonically identical, so a repeated response still yields the page id.
	private var acknowledged: List<NativePageSlideRow>? = null
	// Proof from the last read that was not yet paired; beginRead takes and clears it, so each
	// attempt carries at most one predecessor.
	private var firstRead: NativePageKindReadProof? = null
	val snapshot: NativePageSlideSnapshot
		get() = source.snapshot
	val request: PageRequest
		get() = PageRequest("PATCH", "${pagePath(snapshot.original.id)}/blocks/${teamItemSegment(target.id)}", JSONObject(body))
	val reviewLines: List<String>
		get() {
			val config = JSONObject(savedConfig)
			return listOf(
				"Original ${target.config.getString("kind")} section ${target.id}; created ${target.createdAt}; reviewed ${target.updatedAt}.",
				"Convert to ${config.getString("kind")} / ${config.getString("layout")}; role resets to ${config.getString("role")}.",
				"All slots remain stored; this kind displays different slots. Settings/layout are parked without eviction. ${repairs.size} incoming action rows are repaired. No history or rollback is created.",
			)
		}

	init {
		validateIdempotencyKey(key)
		// The baseline and every repaired config are limited to 131072 UTF-8 bytes.
		require(target in snapshot.rows && snapshot.baseline.toByteArray().size <= 131072)
		val conversion = requireNotNull(nativePageKindConversion(target, destination))
		// The caller's saved config must canonically equal the computed conversion config, so the
		// body cannot carry a different config.
		require(destination == conversion.type && nativePageSlideJson(JSONObject(savedConfig)) == nativePageSlideJson(JSONObject(conversion.config)))
		repairs = nativePageSlideIncomingRepairs(snapshot, target, savedConfig)
		repairs.values.forEach { config ->
			nativePageKindSafeJson(JSONObject(config))
			require(config.toByteArray().size <= 131072)
		}
		// expectedUpdatedAt is the target's updatedAt as seen in the snapshot.
		body = JSONObject().put("type", destination).put("config", JSONObject(savedConfig)).put("expectedUpdatedAt", target.updatedAt).toString()
		serialized = JSONObject().put("key", key).put("body", body).put("baseline", snapshot.baseline).put("blockId", target.id).put("blockCreatedAt", target.createdAt).put("draftId", draftId).put("draftRevision", draftRevision).toString()
	}

	fun repointed(): Map<String, String> = repairs.toMap()

	fun source(response: ApiResponse, recovering: Boolean): Boolean {
		if (!lifetime()) return false
		val next = NativePageKindSource.parse(response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId) ?: return false
		return next.snapshot?.let { created ->
			sameNativePageCreation(snapshot.original, created.original) && created.baseline == snapshot.baseline
		} ?: false
	}

	@Synchronized
	fun receipt(response: ApiResponse): String? {
		var value: String? = null
		try {
			require(lifetime())
			val data = requireNotNull(nativePageKindRawObject(response)).getJSONObject("data")
			kindKeys(data, setOf("block", "repointed"), setOf("block", "repointed"))
			val block = parseNativePageSlideRow(data.getJSONObject("block"), snapshot.original.id)
			// Expected immutable fields are the target's raw JSON with the new type and without
			// config and updatedAt, the only fields allowed to change.
			val expectedRaw = JSONObject(target.raw).put("type", destination)
			expectedRaw.remove("config")
			expectedRaw.remove("updatedAt")
			require(
				block.id == target.id &&
					block.type == destination &&
					block.immutable == nativePageSlideJson(expectedRaw) &&
					nativePageSlideJson(block.config) == nativePageSlideJson(JSONObject(savedConfig)) &&
					!Instant.parse(block.updatedAt).isBefore(Instant.parse(target.updatedAt)),
			)
			val incoming = data.getJSONArray("repointed")
			val repaired = (0 until incoming.length()).map { index -> parseNativePageSlideRow(incoming.getJSONObject(index), snapshot.original.id) }
			// Ids must be unique and match the repairs exactly; with repairs {a, b}, a response of
			// [a, a] or [a] fails.
			require(repaired.map { it.id }.toSet().size == repaired.size && repaired.map { it.id }.toSet() == repairs.keys)
			repaired.forEach { next ->
				val previous = snapshot.rows.single { it.id == next.id }
				require(
					next.immutable == previous.immutable &&
						!Instant.parse(next.updatedAt).isBefore(Instant.parse(previous.updatedAt)) &&
						nativePageSlideJson(next.config) == nativePageSlideJson(JSONObject(repairs.getValue(next.id))),
				)
			}
			// Sorting repaired rows by id makes the comparison with an earlier acknowledgement
			// independent of the server's ordering.
			val next = listOf(block) + repaired.sortedBy { it.id }
			val previous = acknowledged
			if (previous == null || previous.map { nativePageSlideJson(JSONObject(it.raw)) } == next.map { nativePageSlideJson(JSONObject(it.raw)) }) {
				acknowledged = next
				value = snapshot.original.id
			}
		} catch (_: Throwable) {
			// Any failed check or parse error gives null instead of propagating.
			value = null
		}
		return value
	}

	@Synchronized
	fun affected(response: ApiResponse): Boolean {
		var affected = false
		try {
			require(lifetime())
			// Without an accepted receipt this throws, so affected stays false.
			val observed = requireNotNull(acknowledged)
			val next = requireNotNull(NativePageKindSource.parse(response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId))
			val created = next.snapshot
			require(sameNativePageCreation(snapshot.original, created.original) && created.authoredPage == snapshot.authoredPage)
			require(created.rows.map { it.id } == snapshot.rows.map { it.id })
			val page = JSONObject(created.page)
			require(page.opt("updatedBy") == snapshot.actorId)
			require(!Instant.parse(page.get("updatedAt") as String).isBefore(Instant.parse(JSONObject(snapshot.page).get("updatedAt") as String)))
			// Each snapshot row must now equal its acknowledged version if one exists, otherwise
			// its unchanged original.
			affected = snapshot.rows.all { accepted ->
				val incoming = created.rows.single { it.id == accepted.id }
				val expected = observed.firstOrNull { it.id == accepted.id } ?: accepted
				nativePageSlideJson(JSONObject(incoming.raw)) == nativePageSlideJson(JSONObject(expected.raw))
			}
		} catch (_: Throwable) {
			affected = false
		}
		return affected
	}

	@Synchronized
	fun beginRead(read: NativePageRead, surface: Long, eligible: Boolean): NativePageKindReadAttempt? {
		val previous = firstRead
		firstRead = null
		return if (!eligible || !lifetime()) null else NativePageKindReadAttempt(read, surface, previous)
	}

	@Synchronized
	fun ready(attempt: NativePageKindReadAttempt, response: ApiResponse): Boolean {
		// A read that does not show the acknowledged state fails immediately without touching
		// firstRead.
		affected(response) || return false
		val created = requireNotNull(NativePageKindSource.parse(response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId)).snapshot
		val proof = NativePageKindReadProof(attempt.ticket, attempt.surface, created.baseline)
		val previous = attempt.previous
		// Ready needs two matching reads in a row: for example, a previous proof at epoch 4 and
		// this one at epoch 5, with the same presentation, access, requirement, surface and
		// baseline, returns true.
		if (previous != null && previous.ticket.presentation == proof.ticket.presentation && previous.ticket.access == proof.ticket.access && previous.surface == proof.surface && previous.ticket.requirement == proof.ticket.requirement && previous.ticket.epoch + 1 == proof.ticket.epoch && previous.baseline == proof.baseline) return true
		// Otherwise this proof becomes the predecessor for the next attempt.
		firstRead = proof
		return false
	}
}
