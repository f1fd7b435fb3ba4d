/*
 * Models one Form command (save, publish, unpublish, delete or retry) against a snapshot of its
 * source and the page behind it. It turns that snapshot into an HTTP PageRequest and checks the
 * server's answer with receipt, which stores the acknowledged payload. Later, affected uses that
 * stored payload to confirm that a fresh snapshot reflects the command. sourceMatches decides
 * whether a fresh snapshot still fits the command before it runs or during recovery. lease wraps
 * all of this in one lazily built NativePageWriteLease.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Form-command context. Save patches contain only changed controls; receipt is
 * retained only after a command-specific response passes.
 */
class NativeFormCommand(
    val id: String,
    val action: String,
    source: NativeFormSource,
    patch: JSONObject?,
    val submission: NativeFormSubmission?,
    val key: String,
    val draftId: String? = null,
    val draftRevision: Long? = null,
) {
    /**
     * The snapshot's rows are copied into a new list, and submissions are kept only for retry, so
     * every other action sees null submissions.
     */
    val source = source.copy(
        page = source.page.copy(rows = source.page.rows.toList()),
        submissions = source.submissions?.takeIf { action == "retry" }?.toList(),
    )
    /**
     * Holds only the changed controls, as a string; construction throws if a patch is given but
     * nothing in it differs from the source.
     */
    private val body = patch?.let {
        nativeFormChangedPatch(this.source, it).also { changed ->
            require(changed.length() > 0) { "No changed Form controls remain." }
        }.toString()
    }
    /**
     * Parses the stored string on each read, so callers always get a fresh object and can never
     * alter the stored body.
     */
    val patch: JSONObject?
        get() = body?.let { JSONObject(it) }
    /**
     * Stays null until receipt accepts a response; affected returns false while it is null.
     */
    private var acknowledged: String? = null
    val request: PageRequest
        get() {
            // The form id passes through nativeFormId before it is placed in the path; retry does
            // the same with the submission id.
            val path =
                "/api/forms/${nativeFormId(source.detail.id)}"
            return when (action) {
                "delete" -> PageRequest("DELETE", path, null)
                "retry" ->
                    PageRequest(
                        "POST",
                        "$path/submissions/${nativeFormId(requireNotNull(submission).id)}/retry",
                        null,
                    )

                "save" ->
                    PageRequest("PATCH", path, requireNotNull(patch))

                "publish", "unpublish" ->
                    PageRequest(
                        if (action == "publish") "POST" else "DELETE",
                        "$path/publish",
                        null,
                    )

                else -> error("Unsupported Form command")
            }
        }

    /**
     * Returns the source page id when every check for the action passes, and null otherwise, since
     * any thrown check is caught by runCatching.
     */
    fun receipt(response: ApiResponse): String? =
        runCatching {
            val data = checkNotNull(nativeFormData(response))
            val id = source.detail.id
            when (action) {
                "save" -> {
                    val detail = checkNotNull(parseNativeFormDetail(response, id))
                    // The update time may equal the source time but not be earlier; for example,
                    // both at 10:00 passes, while 09:59 against 10:00 fails.
                    require(detail.pageId == source.detail.pageId &&
                        !Instant.parse(detail.updatedAt)
                            .isBefore(Instant.parse(source.detail.updatedAt)) &&
                        changesMatch(detail))
                    acknowledged = detail.raw
                }

                "publish" -> {
                    // The key set must match exactly, so any extra or missing field rejects the
                    // response.
                    require(data.formKeys() == setOf("id", "page_status", "publicUrl") &&
                        data["id"] == id &&
                        data["page_status"] == "published" &&
                        data["publicUrl"] is String)
                    acknowledged = data.toString()
                }

                "unpublish" -> {
                    require(data.formKeys() == setOf("id", "page_status") &&
                        data["id"] == id &&
                        data["page_status"] == "draft")
                    acknowledged = data.toString()
                }

                "delete" -> {
                    require(data.formKeys() ==
                        setOf("deleted", "retained_submissions") &&
                        data["deleted"] == id &&
                        data["retained_submissions"] == true)
                    acknowledged = data.toString()
                }

                "retry" -> {
                    require(data.formKeys() == setOf("id", "state") &&
                        data["id"] == submission?.id &&
                        data["state"] in setOf("pending", "delivered"))
                    acknowledged = data.toString()
                }

                else -> error("Unknown action")
            }
            source.detail.pageId
        }.getOrNull()

    /**
     * Checks every requested key against the server detail and returns false on the first mismatch
     * or on any parse error.
     */
    private fun changesMatch(detail: NativeFormDetail): Boolean =
        runCatching {
            val requested = checkNotNull(patch)
            val original = detail.config
            requested.formKeys().forEach { key ->
                val expected =
                    when (key) {
                        "title" -> detail.json[key]
                        "action" -> original["enabled"]
                        else -> original[key]
                    }
                val actual =
                    when (key) {
                        "action" -> requested[key] == "enable"
                        "redirect_url" ->
                            requested[key].let {
                                // An empty string and JSON null are treated as the same cleared
                                // redirect.
                                if (it == JSONObject.NULL || it == "") JSONObject.NULL else it
                            }

                        // Recipients compare as empty when notification is disabled.
                        "notification_recipients" ->
                            if (original.getBoolean("notification_enabled")) {
                                // Each recipient goes through nativePageSlideTrim, is lowercased
                                // with Locale.ROOT, and duplicates are dropped in first-seen
                                // order; "A" and "a" collapse to one "a".
                                val values = requested[key] as JSONArray
                                JSONArray(
                                    (0 until values.length())
                                        .map {
                                            nativePageSlideTrim(values.getString(it))
                                                .lowercase(Locale.ROOT)
                                        }
                                        .distinct(),
                                )
                            } else {
                                JSONArray()
                            }

                        else -> requested[key]
                    }
                // Both sides are normalised through nativeFormJson before comparison, and a
                // mismatch throws inside runCatching, which yields false.
                require(nativeFormJson(expected) == nativeFormJson(actual))
            }
            true
        }.getOrDefault(false)

    /**
     * Confirms that a later snapshot shows the effect of an acknowledged command; it is false
     * before receipt has succeeded or when the snapshot has a different creation.
     */
    fun affected(actual: NativeFormSource): Boolean =
        runCatching {
            require(source.sameCreation(actual))
            val receipt = JSONObject(checkNotNull(acknowledged))
            when (action) {
                "save" -> {
                    // Save is compared against the receipt's updated_at, not the original
                    // snapshot, and the changes must still match.
                    require(
                        !Instant.parse(actual.detail.updatedAt)
                            .isBefore(Instant.parse(receipt.getString("updated_at"))) &&
                            changesMatch(actual.detail),
                    )
                }

                "publish", "unpublish" ->
                    require(actual.detail.json["page_status"] ==
                        receipt["page_status"])

                "delete" -> {
                    require(actual.detail.config["enabled"] == false)
                    // Parsing throws when deletedAt is missing or malformed, so a disabled form
                    // without a deletion time counts as not affected.
                    Instant.parse(actual.detail.config.getString("deletedAt"))
                }

                "retry" -> {
                    val now =
                        actual.submissions?.single {
                            checkNotNull(submission).sameOriginal(it)
                        } ?: error(
                            "The selected original submission " +
                                "or its answers are outside the latest 100 or changed",
                        )
                    // A delivered receipt must stay delivered, while a pending receipt may later
                    // show pending or delivered.
                    val expected =
                        if (receipt.getString("state") == "delivered") {
                            setOf("delivered")
                        } else {
                            setOf("pending", "delivered")
                        }
                    require(now.notification["state"] in expected)
                }
            }
            true
        }.getOrDefault(false)

    fun sourceMatches(
        actual: NativeFormSource,
        recovering: Boolean,
    ): Boolean {
        // Recovery skips the baseline comparison, because the page may have changed after the
        // command was sent.
        if (!source.sameCreation(actual) ||
            (!recovering && source.baseline != actual.baseline)
        ) {
            return false
        }
        // Without a selected submission, only the creation and baseline checks apply.
        val expected = submission ?: return true
        return actual.submissions?.any {
            // Outside recovery, the submission must also be byte-identical in raw form and flagged
            // retryable.
            expected.sameOriginal(it) &&
                (
                    recovering ||
                        (
                            it.raw == expected.raw &&
                                it.notification.opt("retryable") == true
                            )
                    )
        } == true
    }

    /**
     * Built once on first use, so request is evaluated then, and every call to lease returns the
     * same instance.
     */
    private val originalLease by
        lazy {
            NativePageWriteLease(
                id,
                "form-$action",
                source.page.original.workspaceId,
                source.page.actorId,
                source.page.original,
                JSONObject()
                    .put("formId", source.detail.id)
                    .put("action", action)
                    .put("submissionId", submission?.id ?: JSONObject.NULL)
                    .toString(),
                request,
                key,
                sourceCheck = { response, _ ->
                    parseNativePageSlideSnapshot(
                        response,
                        source.page.original.workspaceId,
                        source.page.original.id,
                        source.page.actorId,
                    )
                        ?.rows?.any {
                            // Recovery counts as found when the page snapshot still holds a row
                            // with the block's id and creation time.
                            it.id == source.block.id &&
                                it.createdAt == source.block.createdAt
                        } == true
                },
                reviewLines = listOf(
                    "Original Form command: $action",
                    "Publication changes the entire backing Page. " +
                        "Deletion retains submissions. " +
                        "Pending notification does not mean delivered.",
                ),
                receipt = ::receipt,
            )
        }

    fun lease(): NativePageWriteLease = originalLease
}
