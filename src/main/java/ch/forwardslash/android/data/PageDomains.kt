/*
 * Validates and parses a page's custom-domain API data, and builds and gates the attach, verify
 * and detach commands for it. A command comes in as JSON through parsePageDomainCommand, which
 * keeps it only if pageDomainRequest can turn it into an HTTP request. canStartPageDomainCommand
 * then checks that command against the current snapshot and the domain choices.
 * pageDomainReceiptConfirmed checks the server's reply to that command. The parsers wrap all work
 * in runCatching, so any failed check gives null or false rather than an exception.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * A domain use must name one of these purposes, or parsePageDomainChoices rejects the whole list.
 */
internal val pageDomainPurposes = setOf("sending", "pages", "tracking")
/**
 * Statuses accepted both for a domain and for each of its uses.
 */
internal val pageDomainStatuses = setOf("pending", "verified", "error")

/**
 * Trims, lowercases with the ROOT locale and drops one trailing dot, so " Example.COM. " becomes
 * "example.com". Parsers compare input to this result to require that it is already normalized.
 */
fun normalizeNativePageDomain(value: String): String {
    val d = value.trim().lowercase(Locale.ROOT).removeSuffix(".")
    // A name needs at least one dot, so single-label hosts such as "localhost" are rejected.
    if (d.isEmpty() || d.length >= 254 || '.' !in d ||
        !d.split('.').all { it.matches(Regex("")) }
    ) {
        throw IllegalArgumentException("Enter a public ASCII hostname, using punycode for an international domain.")
    }
    val parts = d.split('.')
    if (parts.size == 4 && parts.all {
            val n = it.toIntOrNull()
            n != null && n in 0..255 && n.toString() == it
        }) {
        throw IllegalArgumentException("Enter a domain name rather than an IP address.")
    }
    return d
}

/**
 * A missing, null or non-string value throws IllegalStateException with the key as its message.
 */
private fun JSONObject.domainText(key: String): String =
    checkNotNull(opt(key) as? String) { key }

/**
 * Returns the text unchanged after passing it through teamItemSegment.
 */
private fun JSONObject.domainId(key: String): String =
    domainText(key).also { teamItemSegment(it) }

/**
 * The key must be present. An explicit JSON null gives null, and any other value must be a string.
 */
private fun JSONObject.domainNullable(key: String): String? {
    require(has(key))
    return if (isNull(key)) null else domainText(key)
}

/**
 * Instant.parse throws on text that is not an ISO-8601 instant. The original string is returned.
 */
private fun JSONObject.domainDate(key: String): String =
    domainText(key).also { Instant.parse(it) }

/**
 * Rejects rows for another page and non-normalized domains. The record value is read from the
 * "txtToken" field.
 */
private fun parseNativePageDomain(row: JSONObject, pageId: String): NativePageDomain {
    require(row.domainId("pageId") == pageId)
    val domain = row.domainText("domain").also {
        require(normalizeNativePageDomain(it) == it)
    }
    var status = row.domainText("status")
    require(status in pageDomainStatuses)
    val verifiedAt = row.domainNullable("verifiedAt")?.also { Instant.parse(it) }
    // A "verified" domain must carry verifiedAt. Other statuses may have it or leave it null.
    require(status != "verified" || verifiedAt != null)
    return NativePageDomain(
        id = row.domainId(""),
        pageId = pageId,
        domain = domain,
        status = status,
        recordType = row.domainNullable("recordType"),
        recordName = row.domainNullable("recordName"),
        recordValue = row.domainNullable("txtToken"),
        lastError = row.domainNullable("lastError"),
        verifiedAt = verifiedAt,
        updatedAt = row.domainDate("updatedAt"),
    )
}

internal fun parseNativePageDomainSnapshot(response: ApiResponse, pageId: String): NativePageDomainSnapshot? =
    runCatching {
        // Called only to validate pageId. The path is discarded.
        pagePath(pageId)
        require(response.isSuccess && response.body?.opt("") == true)
        val data = response.body!!.getJSONObject("data")
        // The key must exist. An explicit null means no domain is attached, and the snapshot's
        // domain is then null.
        require(data.has("domain"))
        NativePageDomainSnapshot(
            pageId = pageId,
            domain = data.takeUnless { it.isNull("domain") }
                ?.getJSONObject("domain")
                ?.let { parseNativePageDomain(it, pageId) },
        )
    }.getOrNull()

/**
 * One invalid row or use makes the whole result null.
 */
internal fun parsePageDomainChoices(response: ApiResponse): List<PageDomainChoice>? =
    runCatching {
        require(response.isSuccess && response.body?.opt("") == true)
        val domains = response.body!!
            .getJSONObject("data")
            .getJSONArray("domains")
        (0 until domains.length()).map { index ->
            val row = domains.getJSONObject(index)
            val id = row.domainId("")
            val domain = row.domainText("domain").also {
                require(normalizeNativePageDomain(it) == it)
            }
            val status = row.domainText("status")
            require(status in pageDomainStatuses)
            val uses = row.getJSONArray("uses")
            val useRows = (0 until uses.length()).map { useIndex ->
                val use = uses.getJSONObject(useIndex)
                require(use.domainId("domainId") == id)
                val purpose = use.domainText("use")
                val useStatus = use.domainText("status")
                require(purpose in pageDomainPurposes && useStatus in pageDomainStatuses)
                purpose to useStatus
            }
            // Each purpose may appear at most once per domain.
            require(useRows.map { it.first }.distinct().size == useRows.size)
            PageDomainChoice(
                id = id,
                domain = domain,
                status = status,
                pagesEnabled = status == "verified" && useRows.contains("pages" to "verified"),
            )
        }.also {
            // Ids and domain names must each be unique across the list.
            require(it.map(PageDomainChoice::id).distinct().size == it.size)
            require(it.map(PageDomainChoice::domain).distinct().size == it.size)
        }
    }.getOrNull()

@Throws(JSONException::class)
internal fun pageDomainRequest(command: PageDomainCommand): PageRequest {
    validateIdempotencyKey(command.key)
    val path = "${pagePath(command.pageId)}/domain"
    require(command.domain == normalizeNativePageDomain(command.domain))
    // The previous domain and its updatedAt are either both known or both absent.
    require((command.previousDomain == null) == (command.previousUpdatedAt == null))
    command.previousDomain?.let { require(it == normalizeNativePageDomain(it)) }
    command.previousUpdatedAt?.let { Instant.parse(it) }
    return when (command.action) {
        "attach" -> {
            // Attach is allowed on a page with no domain, or as a repeat of the same domain.
            require(command.previousDomain == null || command.previousDomain == command.domain)
            PageRequest("POST", path, JSONObject().put("domain", command.domain))
        }
        "verify" -> {
            require(command.previousDomain == command.domain)
            PageRequest("POST", "$path/verify", null)
        }
        "detach" -> {
            require(command.previousDomain == command.domain)
            PageRequest("DELETE", path, null)
        }
        else -> error("Unsupported domain change")
    }
}

/**
 * The request built by pageDomainRequest is discarded; only its checks matter here.
 */
internal fun parsePageDomainCommand(json: String?): PageDomainCommand? =
    runCatching {
        val row = JSONObject(requireNotNull(json))
        PageDomainCommand(
            action = row.domainText("action"),
            pageId = row.domainId("pageId"),
            domain = row.domainText("domain"),
            previousDomain = row.domainNullable("previousDomain"),
            previousUpdatedAt = row.domainNullable("previousUpdatedAt"),
            key = row.domainText("key"),
        ).also(::pageDomainRequest)
    }.getOrNull()

internal fun canStartPageDomainCommand(
    command: PageDomainCommand,
    snapshot: NativePageDomainSnapshot?,
    choices: List<PageDomainChoice>?,
    fresh: Boolean,
    choicesFresh: Boolean,
    role: String,
    pageStatus: String,
    hasPending: Boolean,
): Boolean {
    if (role != "owner" ||
        !fresh ||
        hasPending ||
        snapshot?.pageId != command.pageId ||
        runCatching { pageDomainRequest(command) }.isFailure
    ) {
        return false
    }
    val current = requireNotNull(snapshot).domain
    // Guards against stale state: with no current domain, both previous fields must be null.
    if (current?.domain != command.previousDomain || current?.updatedAt != command.previousUpdatedAt) {
        return false
    }
    return when (command.action) {
        "attach" -> choicesFresh && (choices ?: emptyList()).any {
            it.pagesEnabled && (command.domain == it.domain || command.domain.endsWith(".${it.domain}"))
        }
        "verify" -> current != null && current.status != "verified"
        "detach" -> current != null && pageStatus == "draft"
        else -> false
    }
}

/**
 * For detach, the reply must name the detached domain and show the page's customDomain as explicit
 * null. Other actions reparse the returned domain, and verify also needs it verified. Any
 * exception gives false.
 */
internal fun pageDomainReceiptConfirmed(response: ApiResponse, command: PageDomainCommand): Boolean =
    runCatching {
        pageDomainRequest(command)
        require(response.isSuccess && response.body?.opt("") == true)
        val data = response.body!!.getJSONObject("data")
        if (command.action == "detach") {
            require(data.has("detached"))
            data.opt("detached") == command.domain &&
                data.getJSONObject("page").run {
                    opt("") == command.pageId &&
                        has("customDomain") &&
                        isNull("customDomain")
                }
        } else {
            val domain = parseNativePageDomain(data.getJSONObject("domain"), command.pageId)
            domain.domain == command.domain &&
                (command.action != "verify" || domain.status == "verified")
        }
    }.getOrDefault(false)
