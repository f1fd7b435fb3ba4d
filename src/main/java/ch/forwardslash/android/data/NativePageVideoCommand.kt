/*
 * Prepares one PATCH that sets boolean video flags on a single slide row of a page snapshot, then
 * checks what the server returns. The constructor validates the patch and fixes the body, the
 * expected saved config and a serialized record. receipt accepts a response only if every returned
 * row matches its prediction, and remembers those rows. affected and ready compare later page
 * reads against them, and beginRead hands a stored read proof to the next attempt.
 */
package ch.forwardslash.android.data

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

class NativePageVideoCommand(
    val key: String,
    val snapshot: NativePageSlideSnapshot,
    val target: NativePageSlideRow,
    val patch: String,
    val draftId: String,
    val draftRevision: Long,
    private val lifetime: () -> Boolean = { true },
) {
    val body: String
    val savedConfig: String
    val serialized: String
    private var acknowledged: List<NativePageSlideRow>? = null
    private var firstRead: NativePageVideoReadProof? = null

    init {
        validateIdempotencyKey(key)
        // The target must be one of the snapshot's rows and pass the editable check before any
        // flag is applied.
        require(target in snapshot.rows && nativePageVideoSettingsEditable(target))
        val next = JSONObject(patch)
        videoKeys(next, NATIVE_PAGE_VIDEO_FLAGS.toSet())
        require(next.length() > 0)
        val config = target.config
        // Each patch value must be a Boolean that differs from the current config value, so a flag
        // that changes nothing is rejected; savedConfig is the config after all flags are put.
        next.keys().forEach {
            require(next[it] is Boolean && nativePageSlideJson(config.opt(it)) != nativePageSlideJson(next[it]))
            config.put(it, next[it])
        }
        savedConfig = config.toString()
        body = JSONObject().put("config", JSONObject(patch)).put("expectedUpdatedAt", target.updatedAt).toString()
        serialized = JSONObject().put("key", key).put("body", body).put("baseline", snapshot.baseline)
            .put("blockId", target.id).put("blockCreatedAt", target.createdAt)
            .put("draftId", draftId).put("draftRevision", draftRevision).toString()
    }

    val request get() = PageRequest("PATCH", "${pagePath(snapshot.original.id)}/blocks/${teamItemSegment(target.id)}", JSONObject(body))
    val reviewLines get() = listOf("Original Video ${target.id}; created ${target.createdAt}; reviewed ${target.updatedAt}.") + NATIVE_PAGE_VIDEO_FLAGS.filter(JSONObject(patch)::has).map { "$it: ${JSONObject(patch).getBoolean(it)}" }
    // True only while lifetime holds and the response parses to the same page creation with an
    // unchanged baseline; a parse failure gives false.
    fun source(response: ApiResponse, recovering: Boolean) = lifetime() && parseNativePageSlideSnapshot(response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId)?.let { sameNativePageCreation(snapshot.original, it.original) && it.baseline == snapshot.baseline } == true
    fun repointed() = nativePageSlideIncomingRepairs(snapshot, target, savedConfig)

    @Synchronized
    fun receipt(response: ApiResponse) = runCatching {
        require(lifetime() && response.status == 200 && response.body?.opt("ok") == true)
        val data = response.body!!.getJSONObject("data")
        videoKeys(data, setOf("block", "repointed"), setOf("block", "repointed"))
        val block = parseNativePageSlideRow(data.getJSONObject("block"), snapshot.original.id)
        // The returned block must keep the target's id and immutability, hold exactly savedConfig,
        // and not be older than the target.
        require(block.id == target.id && block.immutable == target.immutable && nativePageSlideJson(block.config) == nativePageSlideJson(JSONObject(savedConfig)) && Instant.parse(block.updatedAt) >= Instant.parse(target.updatedAt))
        val repairs = repointed()
        val rows = data.getJSONArray("repointed").let { array -> (0 until array.length()).map { parseNativePageSlideRow(array.getJSONObject(it), snapshot.original.id) } }
        // Repointed rows must have unique ids that are exactly those repointed() predicts; each
        // must then match its predicted config and not be older than its snapshot row.
        require(rows.map { it.id }.toSet().size == rows.size && rows.map { it.id }
            .toSet() == repairs.keys)
        rows.forEach { changed ->
            val source = snapshot.rows.single { it.id == changed.id }
            require(
                changed.immutable == source.immutable &&
                    Instant.parse(changed.updatedAt) >= Instant.parse(source.updatedAt) &&
                    nativePageSlideJson(changed.config) == nativePageSlideJson(
                        JSONObject(
                            repairs.getValue(
                                changed.id,
                            ),
                        ),
                    ),
            )
        }
        (listOf(block) + rows.sortedBy { it.id }).also { current ->
            acknowledged?.let { require(it.map { row -> nativePageSlideJson(JSONObject(row.raw)) } == current.map { row -> nativePageSlideJson(JSONObject(row.raw)) }) }
            acknowledged = current
        }
        snapshot.original.id
    }.getOrNull()
    @Synchronized
    fun affected(response: ApiResponse): Boolean {
        if (!lifetime()) return false
        val acknowledged = acknowledged ?: return false
        val current = parseNativePageSlideSnapshot(response, snapshot.original.workspaceId, snapshot.original.id, snapshot.actorId) ?: return false
        // Each snapshot row is compared with its acknowledged version if one exists, else with its
        // snapshot version, so any other edit to the page makes this false.
        return sameNativePageCreation(current.original, snapshot.original) &&
            current.authoredPage == snapshot.authoredPage &&
            current.rows.map { it.id } == snapshot.rows.map { it.id } &&
            snapshot.rows.all { source ->
                nativePageSlideJson(JSONObject(current.rows.single { it.id == source.id }.raw)) ==
                    nativePageSlideJson(JSONObject((acknowledged.firstOrNull { it.id == source.id } ?: source).raw))
            }
    }

    @Synchronized
    fun beginRead(read: NativePageRead, surface: Long, eligible: Boolean): NativePageVideoReadAttempt? {
        // The stored proof is cleared here, so at most one attempt receives it, even when no
        // attempt is returned.
        val first = firstRead
        firstRead = null
        return if (eligible && lifetime()) NativePageVideoReadAttempt(read, surface, first) else null
    }

    @Synchronized
    fun ready(attempt: NativePageVideoReadAttempt, response: ApiResponse): Boolean {
        if (!affected(response)) return false
        val read = parseNativePageSlideSnapshot(
            response,
            snapshot.original.workspaceId,
            snapshot.original.id,
            snapshot.actorId
        )
            ?: throw IllegalArgumentException("Required value was null.")
        val baseline = nativePageSlideJson(JSONObject().put("page", JSONObject(read.authoredPage)).put("rows", JSONArray(read.rows.map { JSONObject(it.raw) })))
        val proof = NativePageVideoReadProof(attempt.ticket, attempt.surface, baseline)
        val first = attempt.previous
        // Confirmation needs a previous proof with the same presentation, access, requirement and
        // surface, a strictly earlier epoch and an identical baseline: a proof from epoch 3
        // confirms a read at epoch 4 of the same page. Otherwise the new proof is kept for the
        // next beginRead.
        return if (
            first != null &&
                first.ticket.presentation == proof.ticket.presentation &&
                first.ticket.access == proof.ticket.access &&
                first.surface == proof.surface &&
                first.ticket.requirement == proof.ticket.requirement &&
                first.ticket.epoch < proof.ticket.epoch &&
                first.baseline == baseline
        ) {
            true
        } else {
            firstRead = proof
            false
        }
    }
}
