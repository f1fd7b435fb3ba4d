/*
 * Checks JSON responses from a mail-connection API and turns them into typed mailbox, job,
 * test-receipt, discovery and connect-receipt objects, and builds the request body for a
 * password-based mailbox connection. Every parser follows one rule: a missing field, a wrong JSON
 * type, a value outside a fixed set, or a mismatch with the value the caller expected makes the
 * whole result null (or false), never a partial object. The two state tables hold both the
 * accepted codes and their display labels. serverPayload is shared by request building and
 * discovery parsing, so a discovered server must pass exactly the checks applied to typed-in
 * settings.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The keys are the only mailbox states parsePersonalMailboxSettings accepts, and the values are
 * their readable labels, kept in the listed order.
 */
internal val MAILBOX_STATES = linkedMapOf(
    "connecting" to "Connecting", "verifying" to "Verifying", "connected" to "Connected",
    "partial" to "Partially connected", "reauth_required" to "Reconnect required",
    "failed" to "Needs attention", "disconnected" to "Disconnected",
)
/**
 * The keys are the only job statuses parseMailboxJob accepts, for example "retry_due" is accepted
 * and shown as "Retry scheduled".
 */
internal val MAILBOX_JOB_STATES = linkedMapOf(
    "queued" to "Queued", "running" to "Running", "retry_due" to "Retry scheduled",
    "succeeded" to "Succeeded", "failed_terminal" to "Failed", "canceled" to "Cancelled",
)

/**
 * True only when the action is exactly "disconnect"; any other action, including a different
 * letter case, gives false.
 */
internal fun mailboxCommandCanReplay(command: MailboxCommand): Boolean = command.action == "disconnect"
/**
 * Only a real String with a non-blank character counts, so a number, "" or "  " is treated as
 * absent and makes required fields fail.
 */
private fun JSONObject.mailboxText(name: String): String? = (opt(name) as? String)?.takeIf { it.isNotBlank() }
// Accepts only non-negative whole numbers that a JSON double can represent exactly.
private fun Any?.mailboxWhole(): Long? = (this as? Number)?.toLong()?.takeIf {
    // The bound is 2^53; the double comparison drops fractions, so 2.5 becomes 2, 2.0 differs from
    // 2.5, and the result is null.
    it >= 0 && it < 9_007_199_254_740_992 && it.toDouble() == (this as? Number)?.toDouble()
}
/**
 * The original text is returned, not the parsed Instant, so any value that Instant.parse rejects
 * simply drops out as null.
 */
private fun Any?.mailboxDate(): String? = (this as? String)?.takeIf {
    runCatching { Instant.parse(it) }.isSuccess
}

internal fun mailboxItemSegment(id: String): String {
    // These checks run before safetyRegisterSegment, so an empty, dot-only or slash-bearing id
    // fails with IllegalArgumentException carrying the user-facing message.
    require(id.length in 1..100 && id !in setOf(".", "..") && id.all {
        !it.isISOControl() && it != '/' && it != '\\'
    }) { "Choose an available mailbox." }
    return safetyRegisterSegment(id)
}

fun parsePersonalMailboxSettings(body: JSONObject?): PersonalMailboxSettings? {
    val data = body?.optJSONObject("data") ?: return null
    val list = data.optJSONArray("mailboxes") ?: return null
    val providers = data.optJSONObject("providers") ?: return null
    val providerKeys = listOf("google", "microsoft", "other")
    // The inline lambda's return null exits the whole function, so a missing key or a string
    // "true" for any provider rejects the settings.
    val availability = providerKeys.associateWith { providers.opt(it) as? Boolean ?: return null }
    // One bad item rejects everything rather than being skipped; an empty array gives an empty
    // list.
    val mailboxes = (0 until list.length()).map { index ->
        val item = list.optJSONObject(index) ?: return null
        val actionObject = item.optJSONObject("actions") ?: return null
        val actionKeys = listOf("manage", "syncNow", "sendTest", "reconnect", "disconnect")
        val actions = actionKeys.associateWith { actionObject.opt(it) as? Boolean ?: return null }
        // sync is optional, and when it is absent the lag is null and the folder-error count is 0.
        val sync = item.optJSONObject("sync")
        val state = item.mailboxText("state")?.takeIf { it in MAILBOX_STATES } ?: return null
        val ownershipMode = item.mailboxText("ownershipMode")?.takeIf { it in setOf("personal", "managed") } ?: return null
        // Only personally owned mailboxes may offer any action.
        if (actions.values.any { it } && ownershipMode != "personal") return null
        // address may be blank or null because it bypasses mailboxText; the folder-error count is
        // the number of keys in folderErrors, not a sum.
        PersonalMailbox(
            item.mailboxText("id") ?: return null,
            item.mailboxText("provider") ?: return null,
            item.mailboxText("displayName") ?: return null,
            item.opt("address") as? String,
            item.mailboxText("owner") ?: return null,
            ownershipMode,
            state,
            item.opt("sending") as? Boolean ?: return null,
            item.opt("syncing") as? Boolean ?: return null,
            item.opt("lastSuccessfulSync").mailboxDate(),
            item.opt("subscriptionRenewsAt").mailboxDate(),
            actions, sync?.opt("lagSeconds").mailboxWhole(),
            sync?.optJSONObject("folderErrors")?.length() ?: 0,
        )
    }
    // Duplicate ids reject the response, for example ids "a","a" give 1 distinct against a size of
    // 2.
    if (mailboxes.map { it.id }.distinct().size != mailboxes.size) return null
    // allowanceReached is read last, so a non-Boolean here discards the mailboxes already built.
    return PersonalMailboxSettings(
        mailboxes, data.opt("allowanceReached") as? Boolean ?: return null, availability,
    )
}

fun parseMailboxJob(
    body: JSONObject?,
    expectedId: String? = null,
    detailed: Boolean = false,
): MailboxJob? =
    body?.optJSONObject("data")?.optJSONObject("job")?.let { job ->
        val id = job.mailboxText("id") ?: return null
        // An id that differs from the expected one means the response belongs to another job.
        if (expectedId != null && id != expectedId) return null
        val status = job.mailboxText("status")?.takeIf { it in MAILBOX_JOB_STATES } ?: return null
        val attempts = job.opt("attempts").mailboxWhole()
        // attempts is optional in a summary but required when detailed is true.
        if (detailed && attempts == null) return null
        MailboxJob(
            id,
            status,
            attempts,
            job.opt("completedAt").mailboxDate(),
            job.optJSONObject("result")?.opt("failed").mailboxWhole(),
        )
    }

fun parseMailboxTestReceipt(body: JSONObject?, expectedEmail: String): MailboxTestReceipt? {
    val data = body?.optJSONObject("data") ?: return null
    // This is a plain equality against the echoed address, so a different letter case fails.
    if (data.opt("to") != expectedEmail) return null
    return MailboxTestReceipt(
        data.mailboxText("emailId") ?: return null,
        data.mailboxText("status")?.takeIf { it in setOf("queued", "sent", "simulated", "scheduled", "deferred", "duplicate") } ?: return null,
        data.opt("dryRun") as? Boolean ?: return null,
        expectedEmail,
    )
}

/**
 * Both flags must be JSON Booleans; disconnected true with retryable true is neither confirmed nor
 * retryable.
 */
internal fun mailboxDisconnectConfirmed(body: JSONObject?): Boolean {
    val data = body?.optJSONObject("data") ?: return false
    return data.opt("disconnected") == true && data.opt("retryable") == false
}

/**
 * A missing data object or missing flags give false here and in mailboxDisconnectConfirmed.
 */
internal fun mailboxDisconnectRetryable(body: JSONObject?): Boolean {
    val data = body?.optJSONObject("data") ?: return false
    return data.opt("disconnected") == false && data.opt("retryable") == true
}

private fun serverPayload(server: MailServerDraft): JSONObject {
    val host = server.host.trim()
    require(host matches Regex("^[A-Za-z0-9.-]+$") && host.length in 1..253) {
        "Enter a mail-server hostname without a URL or path."
    }
    // "993" passes, while "0", "70000" and "abc" all reach the exception.
    val port = server.port.toIntOrNull()?.takeIf { it in 1..65_535 }
        ?: throw IllegalArgumentException("Enter a port between 1 and 65535.")
    val username = server.username.trim()
    // Length is measured after trimming, but the control-character check scans the untrimmed text;
    // tls must be lowercase.
    require(server.tls in setOf("tls", "starttls") && username.length in 1..320 && server.username.none(Char::isISOControl)) {
        "Review TLS mode and username."
    }
    return JSONObject().put("host", host).put("port", port).put("tls", server.tls).put("username", username)
}

internal fun passwordMailboxPayload(
    address: String,
    imap: MailServerDraft,
    smtp: MailServerDraft,
    password: String,
    smtpPassword: String,
    folders: Set<String>,
    importDays: Int,
): JSONObject {
    // The password is not trimmed, and an empty smtpPassword is allowed and leaves the field out.
    require(password.length in 1..1024 && smtpPassword.length <= 1024) { "Enter a mailbox password or app password." }
    // folders must be a non-empty subset of inbox and sent, and importDays must be exactly 7, 30
    // or 90.
    require(folders.isNotEmpty() && folders.all { it in setOf("inbox", "sent") } && importDays in setOf(7, 30, 90)) {
        "Review folders and import age."
    }
    val payload = JSONObject()
        .put("email", normalizeSafetyEmail(address)).put("imap", serverPayload(imap))
        .put("smtp", serverPayload(smtp)).put("password", password)
    if (smtpPassword.isNotEmpty()) payload.put("smtpPassword", smtpPassword)
    // Folders are always written inbox first, then sent, whatever order the Set gives.
    return payload.put("syncPolicy", JSONObject()
        .put("folders", JSONArray(listOf("inbox", "sent").filter(folders::contains)))
        .put("importDays", importDays))
}

fun parseMailboxDiscovery(body: JSONObject?, expectedAddress: String): MailboxDiscovery? {
    val data = body?.optJSONObject("data") ?: return null
    // identifiedProvider must be present even when its value is null.
    if (data.opt("address") != expectedAddress || !data.has("identifiedProvider")) return null
    // JSON null gives a null provider, while a non-string value makes the function return null.
    val provider = if (data.isNull("identifiedProvider")) null else data.opt("identifiedProvider")
        as? String ?: return null
    if (provider != null && provider !in setOf("google", "microsoft")) return null
    val source = data.mailboxText("source")?.takeIf { it in setOf("autoconfig", "manual") } ?: return null
    // A discovered server counts only if it would pass the same checks as a manual entry.
    fun server(name: String): MailServerDraft? = data.optJSONObject(name)?.let { item ->
        MailServerDraft(
            item.mailboxText("host") ?: return null,
            item.opt("port").mailboxWhole()?.toString() ?: return null,
            item.mailboxText("tls") ?: return null,
            item.mailboxText("username") ?: return null,
        ).takeIf { runCatching { serverPayload(it) }.isSuccess }
    }
    val imap = server("imap")
    val smtp = server("smtp")
    // Autoconfig needs both servers to pass serverPayload; a rejected server counts as missing.
    if (source == "autoconfig" && (imap == null || smtp == null)) return null
    // isNull is also true for a missing key, so manual responses must carry no imap or smtp object
    // at all.
    if (source == "manual" && (!data.isNull("imap") || !data.isNull("smtp"))) return null
    return MailboxDiscovery(expectedAddress, provider, source, imap, smtp)
}

fun parseMailboxConnectReceipt(body: JSONObject?, expectedAddress: String): MailboxConnectReceipt? {
    val data = body?.optJSONObject("data") ?: return null
    // connectionId must appear as a key, even when its value is null.
    if (data.opt("address") != expectedAddress || !data.has("connectionId")) return null
    val sending = data.optJSONObject("sending") ?: return null
    val inbox = data.optJSONObject("inbox") ?: return null
    val sendOk = sending.opt("ok") as? Boolean ?: return null
    val receiveOk = inbox.opt("ok") as? Boolean ?: return null
    // A present but non-string or blank id rejects the receipt.
    val id = if (data.isNull("connectionId")) null else data.mailboxText("connectionId") ?: return null
    // A connection id must be present exactly when at least one side succeeded.
    if ((sendOk || receiveOk) != (id != null)) return null
    // This return null leaves only code, not the parser, so a missing code never rejects the
    // receipt.
    fun code(side: JSONObject, ok: Boolean): String? { return if (ok) null else side.opt("code") as? String ?: return null }
    // A failed side keeps a known code; a missing or unknown code such as "timeout" becomes
    // "unavailable", and a successful side gets null.
    fun stableCode(side: JSONObject, ok: Boolean) = if (ok) null else code(side, ok)
        ?.takeIf { it in setOf("authentication_failed", "tls_failed", "unavailable") } ?: "unavailable"
    return MailboxConnectReceipt(
        id, expectedAddress, sendOk, receiveOk, stableCode(sending, sendOk), stableCode(inbox, receiveOk),
    )
}
