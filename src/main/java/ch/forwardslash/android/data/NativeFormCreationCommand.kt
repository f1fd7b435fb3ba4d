/*
 * Tracks one form-creation request from its write lease through to checking the created page. The
 * lease posts the title, and its response callback stores the parsed receipt, but only while
 * `lifetime` still returns true. Once a receipt exists, `observe` folds page snapshots into one
 * record whose creation times may be filled in but never changed. `affected` then checks a fetched
 * form source against the exact page, rows and configs the create should produce. Both return
 * false on any failed check instead of throwing.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import org.json.JSONObject

class NativeFormCreationCommand(
    val id: String,
    val workspaceId: String,
    val actorId: String,
    rawTitle: String,
    val key: String,
    val draftId: String,
    val draftRevision: Long,
    val lifetime: () -> Boolean,
) {
    val title = nativeFormCreationTitle(rawTitle)
    /**
     * The body is kept as a string and parsed again by `request`, so every request gets its own
     * `JSONObject` and changing one cannot alter later ones.
     */
    private val body = JSONObject().put("title", title).toString()
    /**
     * Set only by the lease callback, so it stays null until a response is accepted, and `observe`
     * and `affected` return false until then.
     */
    var acknowledged: NativeFormCreationReceipt? = null
        private set
    var observed: NativeFormCreationObserved? = null
        private set
    val request: PageRequest get() = PageRequest("POST", "/api/forms", JSONObject(body))
    /**
     * `lazy` makes every `lease()` call return the same lease. The callback yields `formId`, or
     * null when the lifetime has ended or the response does not parse, and `acknowledged` is left
     * unchanged in that case.
     */
    private val originalLease: NativePageWriteLease by lazy {
        NativePageWriteLease(id, "form-create", workspaceId, actorId, null, JSONObject().put("action", "create").put("title", title).toString(), request, key) { response ->
            if (!lifetime()) null
            else parseNativeFormCreationReceipt(response)?.also { acknowledged = it }?.formId
        }
    }
    fun lease(): NativePageWriteLease = originalLease

    fun observe(page: NativePageSlideSnapshot): Boolean = runCatching {
        val receipt = requireNotNull(acknowledged)
        require(
            lifetime() &&
                page.original.id == receipt.pageId &&
                page.original.workspaceId == workspaceId &&
                page.actorId == actorId,
        )
        // `singleOrNull` also gives null when two rows share the form id, so a duplicate counts as
        // the form not being seen yet.
        val form = page.rows.singleOrNull { it.id == receipt.formId }
        val hero = page.rows.firstOrNull { it.type == "hero" }
        val next = NativeFormCreationObserved(
            pageCreatedAt = page.original.createdAt,
            formCreatedAt = form?.createdAt,
            heroId = hero?.id,
            heroCreatedAt = hero?.createdAt,
        )
        val current = observed
        // A snapshot may add a time that was missing but may not contradict one: a stored form
        // time T1 with next null keeps T1, while next T2 ≠ T1 fails and leaves `observed`
        // unchanged.
        require(current == null || current.pageCreatedAt == next.pageCreatedAt)
        require(current?.formCreatedAt == null || next.formCreatedAt == null || current.formCreatedAt == next.formCreatedAt)
        // `&&` binds tighter than `||`, so when both hero ids are present, the ids and their
        // creation times must both match.
        require(current?.heroId == null || next.heroId == null || current.heroId == next.heroId && current.heroCreatedAt == next.heroCreatedAt)
        observed = NativeFormCreationObserved(
            pageCreatedAt = next.pageCreatedAt,
            formCreatedAt = current?.formCreatedAt ?: next.formCreatedAt,
            heroId = current?.heroId ?: next.heroId,
            heroCreatedAt = current?.heroCreatedAt ?: next.heroCreatedAt,
        )
        true
    }.getOrDefault(false)

    /**
     * This calls `observe` first, so the source's page is merged in before the final equality
     * check on `observed`.
     */
    fun affected(source: NativeFormSource): Boolean = runCatching {
        val receipt = requireNotNull(acknowledged)
        require(
            source.detail.id == receipt.formId &&
                source.detail.pageId == receipt.pageId &&
                source.page.original.workspaceId == workspaceId &&
                source.page.actorId == actorId &&
                observe(source.page),
        )
        val page = JSONObject(source.page.page)
        // `get` throws on a missing key, which becomes false. The page must look like a fresh
        // draft with empty theme and seo, and each listed key must be present and null.
        require(
            page.get("createdBy") == actorId && page.get("title") == title &&
                page.get("status") == "draft" && page.getString("slug").isNotEmpty() &&
                page.getJSONObject("theme").length() == 0 &&
                page.getJSONObject("seo").length() == 0 &&
                listOf("headCode", "bodyCode", "customDomain", "formEmail", "campaignId", "publishedAt").all { key ->
                    page.has(key) && page.isNull(key)
                },
        )
        val rows = source.page.rows
        // Checks for exactly a hero row followed by a contact row, with ranks that are positive,
        // ascending and under the bound. A non-numeric rank throws and gives false.
        require(
            rows.size == 2 && rows[0].type == "hero" && rows[1].type == "contact" &&
                rows[1].id == receipt.formId &&
                BigDecimal(rows[0].rank) > BigDecimal.ZERO &&
                BigDecimal(rows[1].rank) > BigDecimal(rows[0].rank) &&
                BigDecimal(rows[1].rank) < BigDecimal("50000000000000000000") &&
                rows.all { JSONObject(it.raw).isNull("background") },
        )
        require(
            nativeFormJson(rows[0].config) == nativeFormJson(nativeFormCreationHero(title)) &&
                nativeFormJson(rows[1].config) == nativeFormJson(nativeFormCreationContact()),
        )
        // The form detail reports the contact config with snake_case keys.
        val contact = nativeFormCreationContact()
        listOf(
            "submitLabel" to "submit_label",
            "successMessage" to "success_message",
            "createContact" to "create_contact",
            "notificationEnabled" to "notification_enabled",
            "notificationRecipients" to "notification_recipients",
            "redirectUrl" to "redirect_url",
            "listId" to "list_id",
            "agentId" to "agent_id",
        ).forEach { (old, new) -> contact.put(new, contact.remove(old)) }
        // `observed` must equal this source's own times exactly, so an earlier snapshot with a
        // different hero fails.
        require(
            nativeFormJson(source.detail.config) == nativeFormJson(contact) &&
                source.detail.json.getString("title") == title &&
                source.detail.json.get("page_status") == "draft" &&
                observed == NativeFormCreationObserved(source.page.original.createdAt, rows[1].createdAt, rows[0].id, rows[0].createdAt),
        )
        true
    }.getOrDefault(false)
}
