/*
 * Parses and checks workspace custom-domain API responses, builds the HTTP request for each domain
 * command, and decides whether a command may start, be kept after a failure, or be released from a
 * hold. Each public parser runs inside runCatching, so a failed require, a missing key or a bad
 * timestamp makes the whole result null rather than partial. workspaceDomainRequest is the shared
 * gate: the start check, the receipt parser and the hold release all rerun it, so a command that
 * cannot build a request is refused at every stage. The start check compares the command's
 * baseline with freshly parsed rows, so rows must be loaded first.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the accepted use values, the only uses that enable, verify_use and disable accept, and
 * the path segment for those requests.
 */
private val DOMAIN_USES = setOf("sending", "pages", "tracking")
/**
 * Status values accepted both for a domain and for each of its uses.
 */
private val DOMAIN_STATES = setOf("pending", "verified", "error")

/**
 * Any exception thrown here becomes false. An amount such as "12.50" passes the pattern, while
 * "12." or "-1" fail it.
 */
private fun validWorkspaceDomainRate(rate: WorkspaceDomainRate): Boolean = runCatching {
    Regex("[0-9]+(?:\\.[0-9]+)?").matches(rate.amount) &&
        rate.amount.toBigDecimal() >= BigDecimal.ZERO &&
        Regex("").matches(rate.currency) && rate.period == "monthly"
}.getOrDefault(false)

/**
 * Throws IllegalStateException with the key as message when the key is absent or holds a
 * non-string, such as a number.
 */
private fun JSONObject.domainText(key: String): String = checkNotNull(opt(key) as? String) { key }
/**
 * An absent key fails, but an explicit JSON null gives Kotlin null, so the two cases are not
 * treated alike.
 */
private fun JSONObject.domainNullableText(key: String): String? {
    require(has(key))
    return if (isNull(key)) null else domainText(key)
}
/**
 * Ids over 100 characters are rejected; the result of teamItemSegment is discarded, so only a
 * throw from it matters, and the raw text is returned.
 */
private fun JSONObject.domainId(key: String): String = domainText(key).also { require(it.length <= 100); teamItemSegment(it) }
/**
 * Instant.parse only validates; a malformed instant throws DateTimeParseException, and the string
 * is returned unchanged.
 */
private fun JSONObject.domainDate(key: String): String = domainText(key).also { Instant.parse(it) }
private fun JSONObject.domainNullableDate(key: String): String? = domainNullableText(key)?.also { Instant.parse(it) }

/**
 * Lowercasing with Locale.ROOT keeps the result the same on every device locale. Callers compare
 * the output with the input to require an already normalized domain.
 */
fun normalizeWorkspaceDomain(raw: String): String {
    val candidate = raw.trim().lowercase(Locale.ROOT).trimEnd(*charArrayOf())
    // Every character must be printable ASCII from '!' to '~', so inner spaces and non-ASCII
    // letters are rejected.
    require(candidate.length in 1..253 && candidate.all { it in '!'..'~' })
    val labels = candidate.split(*charArrayOf())
    // A single label with no separator fails the size check, and the user sees the message below.
    require(
        labels.size >= 2 && labels.all { Regex("").matches(it) } &&
            Regex("").matches(labels.last()),
    ) { "Enter a plain ASCII or punycode domain, without a scheme, port or path." }
    return candidate
}

/**
 * The row's own domainId must equal the parent's id, so a use cannot be attached to another
 * domain.
 */
private fun parseWorkspaceDomainUse(row: JSONObject, domainId: String): WorkspaceDomainUse {
    require(row.domainId("domainId") == domainId)
    val use = row.domainText("use")
    val status = row.domainText("status")
    require(use in DOMAIN_USES && status in DOMAIN_STATES)
    val recordArray = row.getJSONArray("dns")
    val dns = (0 until recordArray.length()).map { index ->
        val record = recordArray.getJSONObject(index)
        val type = record.domainText("type")
        val host = record.domainText("host")
        // Blank type or host is rejected, but value may be any string.
        require(type.isNotBlank() && host.isNotBlank())
        WorkspaceDomainDns(
            type,
            host,
            record.domainText("value"),
            if (record.has("valid")) checkNotNull(record.opt("valid") as? Boolean) { "valid" } else null,
        )
    }
    // createdAt is validated but not stored.
    row.domainDate("createdAt")
    val parsed = WorkspaceDomainUse(
        id = row.domainId(""),
        domainId = domainId,
        use = use,
        status = status,
        dns = dns,
        lastError = row.domainNullableText("lastError"),
        verifiedAt = row.domainNullableDate("verifiedAt"),
        updatedAt = row.domainDate("updatedAt"),
    )
    return parsed
}

/**
 * With requireUses false, an absent "uses" array is read as empty. Any mismatched organizationId
 * rejects the row.
 */
private fun parseWorkspaceDomain(row: JSONObject, workspaceId: String, requireUses: Boolean): WorkspaceDomain {
    require(row.domainText("organizationId") == workspaceId)
    val id = row.domainId("")
    val domain = row.domainText("domain")
    require(normalizeWorkspaceDomain(domain) == domain)
    val token = row.domainText("txtToken")
    // The token must be "fs-verify=" followed by exactly 48 lowercase hex digits.
    require(Regex("fs-verify=[a-f0-9]{48}").matches(token))
    val status = row.domainText("status")
    require(status in DOMAIN_STATES)
    row.domainDate("createdAt")
    require(!requireUses || row.has("uses"))
    val usesArray = if (row.has("uses")) row.getJSONArray("uses") else JSONArray()
    val uses = (0 until usesArray.length()).map { parseWorkspaceDomainUse(usesArray.getJSONObject(it), id) }
    // Ids must be unique, and each use kind may appear once, so a domain holds at most three uses.
    require(uses.map { it.id }.distinct().size == uses.size)
    require(uses.map { it.use }.distinct().size == uses.size)
    return WorkspaceDomain(
        id = id,
        domain = domain,
        txtToken = token,
        status = status,
        lastCheckedAt = row.domainNullableDate("lastCheckedAt"),
        lastError = row.domainNullableText("lastError"),
        verifiedAt = row.domainNullableDate("verifiedAt"),
        updatedAt = row.domainDate("updatedAt"),
        subscriptionItem = row.domainNullableText("stripeSubscriptionItemId"),
        uses = uses,
    )
}

private fun workspaceDomainData(response: ApiResponse): JSONObject {
    // A null body fails here, because null == true is false, which makes the body!! below
    // reachable only with a body.
    require(response.isSuccess && response.body?.opt("") == true)
    return response.body!!.getJSONObject("data")
}

fun parseWorkspaceDomains(response: ApiResponse, workspaceId: String): List<WorkspaceDomain>? = runCatching {
    val data = workspaceDomainData(response)
    val array = data.getJSONArray("domains")
    // One bad row makes the whole list null, so callers never see a partial list.
    val rows = (0 until array.length()).map { parseWorkspaceDomain(array.getJSONObject(it), workspaceId, requireUses = true) }
    // Two rows with the same id or the same domain reject the response.
    require(rows.map { it.id }.distinct().size == rows.size)
    require(rows.map { it.domain }.distinct().size == rows.size)
    rows
}.getOrNull()

fun parseWorkspaceDomainRate(response: ApiResponse): WorkspaceDomainRate? = runCatching {
    val data = workspaceDomainData(response)
    // The rate is used only when the service matches and is marked available.
    require(data.opt("service") == "domain_hosting" && data.opt("available") == true)
    val row = data.getJSONObject("rate")
    val rate = WorkspaceDomainRate(row.domainText("amount"), row.domainText("currency"), row.domainText("billingPeriod"))
    require(validWorkspaceDomainRate(rate))
    rate.copy(period = "monthly")
}.getOrNull()

fun parseWorkspaceDomainPages(response: ApiResponse): List<WorkspaceDomainPage>? = runCatching {
    val data = workspaceDomainData(response)
    val array = data.getJSONArray("pages")
    val rows = (0 until array.length()).map {
        val row = array.getJSONObject(it)
        val status = row.domainText("status")
        require(status in setOf("draft", "published"))
        WorkspaceDomainPage(row.domainId(""), row.domainText("title"), status)
    }
    require(rows.map { it.id }.distinct().size == rows.size)
    rows
}.getOrNull()

fun workspaceDomainRequest(command: WorkspaceDomainCommand): PageRequest {
    validateIdempotencyKey(command.key)
    require(normalizeWorkspaceDomain(command.domain) == command.domain)
    if (command.action == "add") {
        // Adding takes no id, use or baseline, but it needs a valid rate; the body always asks for
        // billing activation.
        require(command.domainId == null && command.use == null && command.baseline == null)
        require(command.rate != null && validWorkspaceDomainRate(command.rate))
        return PageRequest("POST", "/api/settings/domains", JSONObject().put("domain", command.domain).put("activateBilling", true))
    }
    // Every other action needs a baseline whose updatedAt parses and whose id and domain match the
    // command, and it must carry no rate.
    val baseline = requireNotNull(command.baseline)
    Instant.parse(baseline.updatedAt)
    require(command.rate == null && baseline.id == command.domainId && baseline.domain == command.domain)
    val id = requireNotNull(command.domainId)
    require(id.length <= 100)
    val path = "/api/settings/domains/${teamItemSegment(id)}"
    return when (command.action) {
        "remove" -> {
            require(command.use == null)
            PageRequest("DELETE", path, null)
        }
        "verify_ownership" -> {
            require(command.use == null)
            PageRequest("POST", "$path/verify", null)
        }
        "enable", "verify_use", "disable" -> {
            require(command.use in DOMAIN_USES)
            // Pages uses have no verify endpoint here.
            require(command.action != "verify_use" || command.use != "pages")
            // For example, enable or disable on "sending" targets "$path/uses/sending" with POST
            // or DELETE, while verify_use on "tracking" posts to "$path/uses/tracking/verify".
            PageRequest(if (command.action == "disable") "DELETE" else "POST", "$path/uses/${command.use}${if (command.action == "verify_use") "/verify" else ""}", null)
        }
        else -> throw IllegalStateException("Unsupported domain action")
    }
}

fun canStartWorkspaceDomainCommand(
    command: WorkspaceDomainCommand,
    rows: List<WorkspaceDomain>?,
    role: String?,
    tracking: Boolean,
    rate: WorkspaceDomainRate?,
    fresh: Boolean,
    hasPending: Boolean,
    attachedPages: List<WorkspaceDomainPage>? = null,
): Boolean = fresh && !hasPending && role == "owner" && rows != null && runCatching {
    workspaceDomainRequest(command)
}.isSuccess && if (command.action == "add") {
    // An add starts only if its rate equals the currently loaded rate, so a stale quote blocks it.
    command.rate == rate
} else {
    val current = rows.find { it.id == command.domainId }
    // The target row must still match the reviewed baseline, and tracking uses need the tracking
    // flag.
    current != null && current.snapshot() == command.baseline && (command.use != "tracking" || tracking) &&
        when (command.action) {
        "verify_ownership" -> true
        "enable" -> current.status == "verified" && current.uses.none { it.use == command.use }
        "verify_use" -> current.uses.any { it.use == command.use }
        "disable" -> current.uses.any { it.use == command.use } &&
            (command.use != "pages" || attachedPages?.isEmpty() == true)
        "remove" -> current.uses.isEmpty()
        else -> false
    }
}

fun parseWorkspaceDomainReceipt(
    response: ApiResponse,
    command: WorkspaceDomainCommand,
    workspaceId: String,
): WorkspaceDomainReceipt? = runCatching {
    workspaceDomainRequest(command)
    val data = workspaceDomainData(response)
    when (command.action) {
        "add" -> {
            val created = checkNotNull(data.opt("created") as? Boolean) { "created" }
            val domain = parseWorkspaceDomain(data.getJSONObject("domain"), workspaceId, requireUses = true)
            // A newly created domain must come back pending with no uses; an existing one only
            // needs the same domain name.
            require(domain.domain == command.domain && (!created || (domain.status == "pending" && domain.uses.isEmpty())))
            WorkspaceDomainReceipt(
                if (created) {
                    "Domain creation acknowledged; monthly hosting activation was requested. Check current billing separately."
                } else "The domain was already registered. This request did not activate billing.",
            )
        }
        "verify_ownership" -> {
            val domain = parseWorkspaceDomain(data.getJSONObject("domain"), workspaceId, requireUses = false)
            val found = checkNotNull(data.opt("found") as? Boolean) { "found" }
            val transition = data.domainNullableText("transition")
            require(transition == null || transition in setOf("domain.verified", "domain.check_failed", "domain.recovered"))
            // The found flag and the verified status must agree: found means verified, and not
            // found means not verified.
            require(domain.id == command.domainId && domain.domain == command.domain && (!found || domain.status == "verified") && (found || domain.status != "verified"))
            WorkspaceDomainReceipt(
                if (found) "Ownership TXT was found." else "Ownership TXT was not found. DNS may still be propagating.",
            )
        }
        "remove", "disable" -> {
            val removed = checkNotNull(data.opt("removed") as? Boolean) { "removed" }
            // Remove demands removed true, while disable accepts false as an already absent use.
            require(command.action != "remove" || removed)
            WorkspaceDomainReceipt(
                if (removed) {
                    "Domain/use removal acknowledged. Check billing separately."
                } else "This use was already absent; no removal was recorded.",
            )
        }
        else -> {
            val use = parseWorkspaceDomainUse(data.getJSONObject("use"), requireNotNull(command.domainId))
            require(use.use == command.use)
            require(command.action != "enable" || data.opt("created") is Boolean)
            // verify_use must answer with the same use id the baseline held for that kind.
            require(command.action != "verify_use" || use.id == command.baseline?.uses?.find { it.use == command.use }?.id)
            WorkspaceDomainReceipt(
                "Domain use acknowledged with state: ${use.status}. This does not confirm delivery or page attachment.",
            )
        }
    }
}.getOrNull()

/**
 * Recovery always keeps the command. Otherwise 401, 403 and 429 drop it, and so does 400 with
 * "validation_error" in any case; 400 with a null code or any other status keeps it.
 */
fun retainWorkspaceDomainCommand(status: Int, errorCode: String?, recovering: Boolean = false): Boolean =
    recovering ||
        (status !in setOf(401, 403, 429) && (status != 400 || !errorCode.equals("validation_error", ignoreCase = true)))

/**
 * The hold is released only for the exact reviewed command, by an owner, on fresh data, while
 * idle, and if it still builds a request.
 */
fun canReleaseWorkspaceDomainHold(
    command: WorkspaceDomainCommand?,
    reviewed: WorkspaceDomainCommand?,
    fresh: Boolean,
    role: String?,
    busy: Boolean,
): Boolean = command != null && command == reviewed && fresh && role == "owner" && !busy &&
    runCatching { workspaceDomainRequest(command) }.isSuccess
