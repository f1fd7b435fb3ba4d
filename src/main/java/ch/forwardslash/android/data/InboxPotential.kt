/*
 * Turns API responses into inbox models and returns null instead of throwing when any check fails.
 * Each parse function runs inside runCatching, so any require, error or JSONObject getter failure
 * makes the whole result null, and a partly bad payload never yields a partial list. The private
 * helpers at the end set the field rules: required text must be a non-blank string, nullable text
 * must have its key present, and ids also pass through inboxItemPath.
 * canExecuteInboxPotentialCommand decides whether a command may be sent.
 * parseInboxPotentialReceipt and inboundPotentialOutcome read its result back, either from the
 * reply or from the refreshed row.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONObject

fun parseInboxFormDetail(response: ApiResponse, expectedId: String): InboxFormDetail? =
    runCatching {
        // When response.isSuccess is false, require throws inside runCatching, so a failed call
        // returns null just like a malformed one.
        require(response.isSuccess)
        val data = response.body?.optJSONObject("data")
        val submission = requireNotNull(data?.optJSONObject("submission"))
        val id = submission.requiredInboxId("id")
        // The submission must be the one that was requested, so a reply for a different id gives
        // null instead of showing the wrong detail.
        require(id == expectedId)
        val page = submission.getJSONObject("page")
        val pageId = page.requiredInboxId("id")
        val pageTitle = page.requiredInboxText("title")
        val submittedAt = submission.requiredInboxText("submittedAt")
        // The timestamp is parsed only to check it and the raw string is kept; an unparseable
        // value throws, and the whole detail becomes null.
        Instant.parse(submittedAt)
        val kind = submission.requiredInboxText("kind")
        val submitter = submission.getJSONObject("submitter")
        val submitterName = submitter.nullableInboxText("name")
        val submitterEmail = submitter.nullableInboxText("email")
        val contactId = submission.nullableInboxId("contactId")
        val rawAnswers = submission.getJSONArray("answers")
        val answers = (0 until rawAnswers.length()).map { index ->
            val answer = rawAnswers.getJSONObject(index)
            InboxFormAnswer(
                key = answer.requiredInboxText("key"),
                label = answer.requiredInboxText("label"),
                value = answer.requiredInboxText("value"),
            )
        }
        // Duplicate answer keys reject the whole detail, so two answers keyed "email" give null.
        // This check runs before the sensitive-key filter, so answers dropped later still count as
        // duplicates.
        require(answers.map { it.key }.distinct().size == answers.size)
        // Answers whose key isSensitiveCrmFieldKey flags are removed only here, after validation,
        // so those answers still had to be well formed.
        InboxFormDetail(
            id = id,
            pageId = pageId,
            pageTitle = pageTitle,
            submittedAt = submittedAt,
            kind = kind,
            name = submitterName,
            email = submitterEmail,
            answers = answers.filterNot { answer -> isSensitiveCrmFieldKey(answer.key) },
            contactId = contactId,
        )
    }.getOrNull()

fun parseInboxPotentialSenders(
    response: ApiResponse,
    expectedState: String,
): List<InboxPotentialSender>? = runCatching {
    // An expectedState outside the four listed values returns null before the body is read.
    require(response.isSuccess && expectedState in setOf("open", "created", "attached", "ignored"))
    // A missing data or items gives null, while an empty array gives an empty list; after mapping,
    // duplicate ids across rows also reject the list.
    val items = requireNotNull(response.body?.optJSONObject("data")?.optJSONArray("items"))
    (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        val state = item.requiredInboxText("state")
        // Every row must carry the requested state, and one row with a different state rejects the
        // whole list.
        require(state == expectedState)
        val createdAt = item.requiredInboxText("createdAt")
        Instant.parse(createdAt)
        InboxPotentialSender(
            id = item.requiredInboxId("id"),
            name = item.nullableInboxText("name"),
            email = item.nullableInboxText("email"),
            phone = item.nullableInboxText("phone"),
            firstEmailId = item.nullableInboxId("firstSeenEmailId"),
            matchedCompanyId = item.nullableInboxId("matchedCompanyId"),
            matchedCompanyName = item.nullableInboxText("matchedCompanyName"),
            state = state,
            createdAt = createdAt,
        )
    }.also { rows -> require(rows.map { it.id }.distinct().size == rows.size) }
}.getOrNull()

fun parseProviderPotentialContacts(response: ApiResponse): List<ProviderPotentialContact>? =
    runCatching {
        require(response.isSuccess)
        val data = requireNotNull(response.body?.optJSONObject("data"))
        // opt returns the raw value, so source must be exactly the string "provider".
        require(data.opt("source") == "provider")
        val items = data.getJSONArray("items")
        // count must be a JSON number equal to the number of items; comparing as Double lets both
        // 2 and 2.0 match an array of two items.
        require(
            data.opt("count") is Number &&
                (data.opt("count") as Number).toDouble() == items.length().toDouble(),
        )
        (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            require(item.opt("source") == "provider")
            val retrievedAt = item.requiredInboxText("retrievedAt")
            Instant.parse(retrievedAt)
            val contactability = item.getJSONObject("contactability")
            val emailState = contactability.requiredInboxText("email")
            val phoneState = contactability.requiredInboxText("phone")
            require(
                emailState in setOf("available", "missing", "blocked") &&
                    phoneState in setOf("available", "missing", "blocked"),
            )
            val privacy = item.getJSONObject("privacy")
            // A row passes only when outboundAllowed is exactly false; true, a missing key or the
            // string "false" rejects the list.
            require(privacy.opt("outboundAllowed") == false)
            val privacyState = privacy.requiredInboxText("state")
            require(privacyState in setOf("review_required", "blocked"))
            val disposition = item.requiredInboxText("disposition")
            require(disposition in setOf("suggested", "accepted", "delivered"))
            val freshness = item.requiredInboxText("freshness")
            require(freshness in setOf("current", "stale"))
            // As with inbound senders, duplicate ids across rows reject the list once every row is
            // mapped.
            ProviderPotentialContact(
                id = item.requiredInboxId("id"),
                name = item.nullableInboxText("name"),
                title = item.nullableInboxText("title"),
                company = item.nullableInboxText("company"),
                email = item.nullableInboxText("email"),
                phone = item.nullableInboxText("phone"),
                domain = item.nullableInboxText("domain"),
                territory = item.nullableInboxText("territory"),
                provider = item.requiredInboxText("provider"),
                retrievedAt = retrievedAt,
                permittedUse = item.nullableInboxText("permittedUse"),
                emailState = emailState,
                phoneState = phoneState,
                privacyState = privacyState,
                privacyReason = privacy.nullableInboxText("reason"),
                disposition = disposition,
                freshness = freshness,
                contactId = item.nullableInboxId("contactId"),
            )
        }.also { rows -> require(rows.map { it.id }.distinct().size == rows.size) }
    }.getOrNull()

fun canExecuteInboxPotentialCommand(
    command: InboxPotentialCommand,
    pending: InboxPotentialCommand?,
    canWrite: Boolean,
    busy: Boolean,
    feedLoaded: Boolean,
    feedLoading: Boolean,
    feedError: String?,
): Boolean {
    // Commands are refused outright without write permission, while busy, or while the feed is
    // loading.
    if (!canWrite || busy || feedLoading) return false
    // When a command is pending, only a provider command equal to it may run again, as a retry;
    // inbound commands and any different command must wait.
    if (pending != null) return command.provider && command == pending
    // With nothing pending, the feed must be loaded and show no error.
    return feedLoaded && feedError == null
}

fun parseInboxPotentialReceipt(
    response: ApiResponse,
    command: InboxPotentialCommand,
): InboxPotentialReceipt? = runCatching {
    require(response.isSuccess)
    val data = requireNotNull(response.body?.optJSONObject("data"))
    // A provider reply must carry a contactId and a boolean created; a non-boolean created throws,
    // and the receipt is null.
    if (command.provider) {
        val contactId = data.requiredInboxId("contactId")
        val created = data.opt("created") as? Boolean ?: error("created")
        InboxPotentialReceipt(contactId = contactId, created = created)
    } else {
        // An inbound reply must echo the command's id and action, each compared by equals against
        // the raw JSON value.
        require(data.opt("id") == command.id && data.opt("action") == command.action)
        // For attach, the receipt keeps the command's own companyId, because the reply carries
        // only the contact.
        when (command.action) {
            "attach" -> InboxPotentialReceipt(
                contactId = data.requiredInboxId("contactId"),
                companyId = command.companyId,
            )
            "create_company" -> InboxPotentialReceipt(
                companyId = data.requiredInboxId("companyId"),
            )
            "ignore" -> {
                // These values are read only for their checks: each key must be present and hold
                // null or a string, or the receipt is null.
                data.nullableInboxText("email")
                data.nullableInboxText("phone")
                InboxPotentialReceipt()
            }
            else -> error("action")
        }
    }
}.getOrNull()

fun inboundPotentialOutcome(
    row: InboxPotentialSender?,
    command: InboxPotentialCommand,
): InboxPotentialReceipt? {
    // A receipt is built only when the refreshed inbound row shows the command took effect.
    // Provider commands, a missing row, a different id, or a state other than outcomeState all
    // give null.
    if (row == null || row.id != command.id || row.state != command.outcomeState || command.provider) {
        return null
    }
    // For create_company, the company id comes from the row, and the result is null while no
    // company has been matched yet.
    return when (command.action) {
        "attach" -> if (row.matchedCompanyId == command.companyId) {
            InboxPotentialReceipt(companyId = command.companyId)
        } else {
            null
        }
        "create_company" -> row.matchedCompanyId?.let { matchedCompanyId ->
            InboxPotentialReceipt(companyId = matchedCompanyId)
        }
        "ignore" -> InboxPotentialReceipt()
        else -> null
    }
}

/**
 * A missing, non-string or blank value throws with the key as its message; for example, a title of
 * spaces fails.
 */
private fun JSONObject.requiredInboxText(key: String): String =
    (opt(key) as? String)?.takeIf { value -> value.isNotBlank() } ?: error(key)

// The path is built only so that its checks run on the id.
private fun JSONObject.requiredInboxId(key: String): String =
    requiredInboxText(key).also { value -> inboxItemPath("form", value) }

private fun JSONObject.nullableInboxId(key: String): String? =
    nullableInboxText(key)?.also { value -> inboxItemPath("form", value) }

private fun JSONObject.nullableInboxText(key: String): String? {
    // The key must exist: JSON null maps to null, and any non-string value throws, so an absent
    // key and an explicit null are treated differently.
    require(has(key))
    return if (isNull(key)) null else (opt(key) as? String ?: error(key))
}

/**
 * Null or invalid JSON text returns null; payload() is called only so that any exception it throws
 * also rejects the command.
 */
fun parseInboxPotentialCommand(value: String?): InboxPotentialCommand? = runCatching {
    val data = JSONObject(requireNotNull(value))
    InboxPotentialCommand(
        id = data.requiredInboxText("id"),
        action = data.requiredInboxText("action"),
        name = data.nullableInboxText("name"),
        companyId = data.nullableInboxText("companyId"),
        reason = data.nullableInboxText("reason"),
        key = data.nullableInboxText("key"),
    ).also { it.payload() }
}.getOrNull()
