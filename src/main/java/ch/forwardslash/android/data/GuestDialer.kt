/*
 * Checks the guest dialer data sent to and from the server. It parses the access listing of
 * grants, lists, campaigns and session policy, builds create payloads and turns commands into
 * requests, and checks each receipt against the command that produced it. Every parser runs inside
 * runCatching, so any failed require, missing key or bad value gives null instead of a partial
 * object. A stored command is kept only if building its request succeeds, and a link is kept only
 * if it passes the origin and path check. The copy and action helpers then use a grant's id,
 * version, state and expiry to decide what the user may do.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant
import org.json.JSONObject

/**
 * Any single bad row, duplicate id or policy value makes the whole result null.
 */
internal fun parseGuestDialerAccess(response: ApiResponse): GuestDialerAccess? = runCatching {
    require(response.isSuccess)
    val data = requireNotNull(response.body?.optJSONObject("data"))
    val grants = data.rows("grants").map(::parseGuestGrant)
    val lists = data.rows("availableLists").map { row ->
        require(row.string("entity") in setOf("company", "contact"))
        GuestDialerList(row.id("id"), row.nullableString("name"), row.string("entity"), row.whole("version"))
    }
    val campaigns = data.rows("availableCampaigns").map { row ->
        GuestDialerCampaign(row.id("id"), row.string("name"), row.nullableId("listId"), row.string("status"))
    }
    // Ids must be unique within each collection, so later lookups by id always find exactly one
    // entry.
    require(grants.map { it.id }.distinct().size == grants.size)
    require(lists.map { it.id }.distinct().size == lists.size)
    require(campaigns.map { it.id }.distinct().size == campaigns.size)
    val policy = data.getJSONObject("sessionPolicy")
    // Only a JSON boolean true passes; the string "true", false or a missing key all reject the
    // response.
    require(policy.opt("reusableLink") == true)
    val sessions = policy.whole("concurrentSessions")
    val hours = policy.whole("sessionHours")
    // whole already rejects negatives, so this check only adds the rule against zero.
    require(sessions > 0 && hours > 0)
    GuestDialerAccess(grants, lists, campaigns, sessions, hours)
}.getOrNull()

private fun parseGuestGrant(row: JSONObject): GuestDialerGrant {
    val state = row.string("state")
    val configured = row.string("configuredState")
    require(state in setOf("active", "disabled", "revoked", "expired"))
    require(configured in setOf("active", "disabled", "revoked"))
    // Revoking is final: a configured revoked grant must also be in the revoked state, while a
    // configured active grant may still be in the expired state.
    require(configured != "revoked" || state == "revoked")
    return GuestDialerGrant(
        row.id("id"),
        row.nullableString("displayName"),
        state,
        configured,
        row.ref("list"),
        row.nullableObject("campaign")?.let { GuestDialerRef(it.id("id"), it.nullableString("name")) },
        row.id("dialSessionId"),
        row.date("expiresAt"),
        row.nullableString("lastAccessAt")?.also(Instant::parse),
        row.date("createdAt"),
        row.whole("version")
    )
}

internal fun guestDialerCreatePayload(
    name: String,
    listId: String,
    campaignId: String?,
    expiresAt: String,
    access: GuestDialerAccess,
    now: Instant = Instant.now()
): JSONObject {
    val cleanName = name.trim()
    // The length is checked after trimming, and an empty name is allowed and sent as null.
    require(cleanName.length <= 120) { "Enter a guest name of up to 120 characters." }
    require(access.lists.any { it.id == listId }) { "Choose an available company or contact list." }
    // A campaign with a null listId fits any list; otherwise its list must be the chosen one.
    if (campaignId != null) {
        require(
            access.campaigns.any { campaign ->
                campaign.id == campaignId && (campaign.listId == null || campaign.listId == listId)
            }
        ) { "Choose a campaign compatible with this list." }
    }
    val expiry = Instant.parse(expiresAt)
    // 300 s is five minutes and 7_776_000 s is 90 × 86_400, so an expiry of exactly now+300 s
    // fails and exactly now+90 days passes; the original string is sent, not the parsed Instant.
    require(expiry.isAfter(now.plusSeconds(300)) && !expiry.isAfter(now.plusSeconds(7_776_000))) {
        "Expiry must be more than five minutes and at most 90 days from now."
    }
    // Null values are written as JSONObject.NULL so that all four keys are present, because
    // guestDialerCommandRequest requires exactly this key set.
    return JSONObject()
        .put("displayName", cleanName.ifEmpty { null } ?: JSONObject.NULL)
        .put("listId", listId)
        .put("campaignId", campaignId ?: JSONObject.NULL)
        .put("expiresAt", expiresAt)
}

/**
 * Returns the HTTP method, the path and an optional body.
 */
internal fun guestDialerCommandRequest(
    workspaceId: String,
    command: GuestDialerCommand
): Triple<String, String, JSONObject?> {
    // The key must be 16 to 128 characters drawn only from letters, digits and ._:-
    require(command.key.matches(Regex("[A-Za-z0-9._:-]{16,128}")))
    val base = "${tenantSettingsPath(workspaceId)}/dialer_guests"
    if (command.action == "create") {
        require(command.id == null && command.previousVersion == null)
        val payload = JSONObject(requireNotNull(command.payload))
        // Extra or missing keys reject the payload, even if the known fields are valid.
        require(payload.keys().asSequence().toSet() == setOf("displayName", "listId", "campaignId", "expiresAt"))
        val displayName = payload.nullableString("displayName")
        require(displayName == null || displayName.length <= 120)
        // These calls only validate and throw on bad values; their results are discarded.
        payload.id("listId")
        payload.nullableId("campaignId")
        payload.date("expiresAt")
        return Triple("POST", base, payload)
    }
    require(command.action in setOf("enable", "disable", "rotate", "expire", "revoke"))
    // Every non-create command needs a non-negative previousVersion, which parseGuestDialerReceipt
    // later compares against.
    require(command.payload == null && command.previousVersion != null && command.previousVersion >= 0)
    val segment = teamItemSegment(requireNotNull(command.id))
    val path = "$base/$segment"
    // Revoke becomes a DELETE with no body, and the other actions become a PATCH carrying only the
    // action name.
    return if (command.action == "revoke") {
        Triple("DELETE", path, null)
    } else {
        Triple("PATCH", path, JSONObject().put("action", command.action))
    }
}

internal fun parseGuestDialerCommand(
    value: String?,
    workspaceId: String
): GuestDialerCommand? = runCatching {
    val root = JSONObject(requireNotNull(value))
    // An explicit null previousVersion becomes null, but a missing key goes to whole and fails.
    // The built command is then run through guestDialerCommandRequest, so any command that could
    // not be sent is dropped.
    GuestDialerCommand(
        root.string("action"),
        root.nullableId("id"),
        root.nullableString("payload"),
        root.string("key"),
        if (root.isNull("previousVersion") && root.has("previousVersion")) null
        else root.whole("previousVersion")
    ).also { guestDialerCommandRequest(workspaceId, it) }
}.getOrNull()

/**
 * The raw string is returned unchanged only if it is https, has the same authority as
 * expectedOrigin, has no user info, query or fragment, and matches the guest path; a URI that
 * cannot be parsed gives null.
 */
internal fun safeGuestDialerLink(value: String?, expectedOrigin: String): String? = value?.takeIf { raw ->
    runCatching {
        val uri = URI(raw)
        val origin = URI(expectedOrigin)
        uri.scheme == "https" && uri.rawAuthority == origin.rawAuthority
            && uri.userInfo == null && uri.query == null && uri.fragment == null
            && uri.rawPath.matches(Regex("/dialer/guest/dlg_[A-Za-z0-9_-]{40,128}"))
    }.getOrDefault(false)
}

internal fun parseGuestDialerReceipt(
    response: ApiResponse,
    command: GuestDialerCommand,
    expectedOrigin: String
): GuestDialerReceipt? = runCatching {
    require(response.isSuccess)
    val root = requireNotNull(response.body?.optJSONObject("data"))
    val grant = parseGuestGrant(root.getJSONObject("grant"))
    val summary = if (command.action == "create") {
        val payload = JSONObject(requireNotNull(command.payload))
        // A create receipt must echo the submitted list, campaign and name. expiresAt is compared
        // as an Instant, so two formats of the same moment still match.
        require(grant.list.id == payload.id("listId"))
        require(grant.campaign?.id == payload.nullableId("campaignId"))
        require(grant.name == payload.nullableString("displayName"))
        require(Instant.parse(grant.expiresAt) == Instant.parse(payload.date("expiresAt")))
        require(grant.configuredState == "active")
        val selection = root.getJSONObject("summary")
        val excluded = selection.getJSONObject("excluded")
        val reasons = listOf("dnc", "bad_phone", "hours", "dedupe", "recent", "consent", "cap")
            .associateWith(excluded::whole)
        val total = selection.whole("total")
        val dialable = selection.whole("dialable")
        require(dialable <= total)
        GuestDialerSummary(total, dialable, reasons)
    } else {
        require(grant.id == command.id)
        // The version must strictly increase, so a response with an unchanged version is rejected.
        require(grant.version > requireNotNull(command.previousVersion))
        // Rotate needs some string link here, yet the link below can still end up null if it fails
        // the safety check.
        when (command.action) {
            "revoke" -> require(grant.state == "revoked" && grant.configuredState == "revoked")
            "expire" -> require(grant.state == "expired")
            "enable" -> require(grant.configuredState == "active")
            "disable" -> require(grant.configuredState == "disabled")
            "rotate" -> require(root.opt("link") is String)
            else -> error("action")
        }
        null
    }
    // A create whose link fails the safety check still gives a receipt, with a null link.
    val link = if (command.action == "create" || command.action == "rotate") {
        safeGuestDialerLink(root.opt("link") as? String, expectedOrigin)
    } else {
        null
    }
    GuestDialerReceipt(grant, link, summary)
}.getOrNull()

/**
 * Copying is allowed only while the current grant is still the exact one in the receipt: same id,
 * version and expiry. A disabled grant can still be copied, but not one whose expiry has passed.
 */
internal fun guestDialerLinkCanCopy(
    receipt: GuestDialerReceipt,
    current: GuestDialerGrant?,
    now: Instant = Instant.now()
): Boolean = current != null && receipt.link != null && current.id == receipt.grant.id
    && current.version == receipt.grant.version
    && current.state in setOf("active", "disabled")
    && current.configuredState != "revoked"
    && Instant.parse(current.expiresAt).isAfter(now)
    && current.expiresAt == receipt.grant.expiresAt

internal fun guestDialerAllowedActions(
    grant: GuestDialerGrant,
    now: Instant = Instant.now()
): List<String> = when {
    grant.state == "revoked" -> emptyList()
    // An expiry equal to now counts as passed, so only revoke remains.
    !Instant.parse(grant.expiresAt).isAfter(now) || grant.state == "expired" -> listOf("revoke")
    else -> listOf(if (grant.configuredState == "active") "disable" else "enable", "rotate", "expire", "revoke")
}

/**
 * Non-string values such as numbers are rejected, not converted.
 */
private fun JSONObject.string(name: String): String = opt(name) as? String ?: error(name)
private fun JSONObject.id(name: String): String = string(name).also(::teamItemSegment)
/**
 * Instant.parse is used only to validate; the original text is returned.
 */
private fun JSONObject.date(name: String): String = string(name).also(Instant::parse)
/**
 * The key must exist; only an explicit JSON null gives null.
 */
private fun JSONObject.nullableString(name: String): String? {
    require(has(name))
    return if (isNull(name)) null else string(name)
}
private fun JSONObject.nullableId(name: String): String? = nullableString(name)?.also(::teamItemSegment)
/**
 * Every element must be an object, or getJSONObject throws.
 */
private fun JSONObject.rows(name: String): List<JSONObject> =
    getJSONArray(name).let { rows -> (0 until rows.length()).map(rows::getJSONObject) }
private fun JSONObject.ref(name: String): GuestDialerRef = getJSONObject(name).let {
    GuestDialerRef(it.id("id"), it.nullableString("name"))
}
private fun JSONObject.nullableObject(name: String): JSONObject? {
    require(has(name))
    return if (isNull(name)) null else getJSONObject(name)
}
/**
 * toLong truncates, so 3.5 becomes 3 and fails the comparison with the double, while 5.0 passes as
 * 5.
 */
private fun JSONObject.whole(name: String): Long {
    val number = opt(name) as? Number ?: error(name)
    val value = number.toLong()
    // Only non-negative integers exactly representable as a double (below 2^53) are accepted.
    if (value < 0 || value >= 9_007_199_254_740_992 || value.toDouble() != number.toDouble()) error(name)
    return value
}
