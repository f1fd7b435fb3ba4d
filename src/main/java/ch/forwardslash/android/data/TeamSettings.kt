/*
 * Validates data sent to and received from the workspace team settings API. It builds escaped path
 * segments, turns roster and role responses into typed models, checks role changes and removals,
 * builds invitation payloads, and confirms that mutation receipts echo the command that caused
 * them. Every parser rejects the whole response with null when any required field, allowed value
 * or uniqueness check fails; it never skips a bad row. Removal checks reuse teamRoleAllowed, and
 * invite receipts are compared with the emails and role held in the command payload.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The allowed role values; parseTeamRoles also requires its role list to match these three
 * exactly.
 */
val TEAM_ROLES = listOf("owner", "admin", "member")

/**
 * Returns null for missing fields, for non-string values (numbers are not converted) and for blank
 * strings, so required fields can fail fast with ?: return null.
 */
private fun JSONObject.teamText(field: String): String? =
    (opt(field) as? String)?.takeIf { it.isNotBlank() }

// Accepts only non-negative numbers without a fractional part.
private fun teamWhole(value: Any?): Int? {
    // Whole-number check: 3.0 gives 3; 2.5 converts to 2, and 2.0 differs from 2.5, so it gives
    // null; -1 fails the sign test. Values outside Int range also fail, because the converted
    // integer no longer equals the original.
    val number = value as? Number ?: return null
    val integer = number.toInt()
    return integer.takeIf { integer.toDouble() == number.toDouble() && it >= 0 }
}

/**
 * Keeps the original string unchanged, but only if Instant.parse accepts it, so a timestamp
 * without a zone designator is rejected.
 */
private fun teamDate(value: Any?): String? = (value as? String)?.takeIf {
    runCatching { Instant.parse(it) }.isSuccess
}

/**
 * Rejects blank ids, dot segments, control characters and slashes so the id stays a single path
 * segment.
 */
fun tenantSettingsPath(workspaceId: String): String {
    require(
        workspaceId.isNotBlank() && workspaceId !in setOf(".", "..") &&
            workspaceId.length <= 200 && workspaceId.none { it.isISOControl() || it == '/' || it == '\\' }
    ) { "Choose an available workspace." }
    // URLEncoder does form encoding and turns spaces into '+', so the replace gives "My%20Team"
    // for "My Team". A literal '+' is already encoded as %2B, so the replace does not touch it.
    return "/api/tenants/${URLEncoder.encode(workspaceId, Charsets.UTF_8.name()).replace("+", "%20")}"
}

/**
 * Applies the same rules as tenantSettingsPath but returns only the encoded segment, for the
 * caller to append.
 */
fun teamItemSegment(id: String): String {
    require(
        id.isNotBlank() && id !in setOf(".", "..") && id.length <= 200 &&
            id.none { it.isISOControl() || it == '/' || it == '\\' }
    ) { "Choose an available team record." }
    return URLEncoder.encode(id, Charsets.UTF_8.name()).replace("+", "%20")
}

fun parseTeamRoster(body: JSONObject?, workspaceId: String): TeamRoster? {
    val data = body?.optJSONObject("data") ?: return null
    val workspace = data.optJSONObject("workspace") ?: return null
    // The raw value is compared by equality, so a numeric id never matches the string workspaceId.
    if (workspace.opt("id") != workspaceId) return null
    val workspaceName = workspace.teamText("name") ?: return null
    val rows = data.optJSONArray("members") ?: return null
    // The return null inside this inline map leaves parseTeamRoster itself, so one bad row
    // discards the whole roster.
    val members = (0 until rows.length()).map { index ->
        val row = rows.optJSONObject(index) ?: return null
        TeamMember(
            id = row.teamText("id") ?: return null,
            userId = row.teamText("userId") ?: return null,
            name = row.teamText("name") ?: row.teamText("email") ?: return null,
            email = row.teamText("email") ?: return null,
            role = row.teamText("role")?.takeIf(TEAM_ROLES::contains) ?: return null,
            joinedAt = teamDate(row.opt("joinedAt")),
            lastSeenAt = teamDate(row.opt("lastSeenAt"))
        )
    }
    // A repeated membership id or userId makes the roster unusable.
    if (members.map { it.id }.distinct().size != members.size ||
        members.map { it.userId }.distinct().size != members.size
    ) return null
    val pendingRows = data.optJSONArray("pending") ?: return null
    val pending = (0 until pendingRows.length()).map { index ->
        val row = pendingRows.optJSONObject(index) ?: return null
        TeamInvitation(
            id = row.teamText("id") ?: return null,
            email = row.teamText("email") ?: return null,
            name = row.teamText("name"),
            role = row.teamText("role")?.takeIf { it == "admin" || it == "member" } ?: return null,
            note = row.teamText("note"),
            deliveryStatus = row.teamText("deliveryStatus")?.takeIf { it == "sent" || it == "not_sent" } ?: return null,
            expiresAt = teamDate(row.opt("expiresAt")) ?: return null,
            resendCount = teamWhole(row.opt("resendCount")) ?: return null
        )
    }
    if (pending.map { it.id }.distinct().size != pending.size) return null
    val seatRow = data.optJSONObject("seats") ?: return null
    // Seats are valid in two forms: limit and remaining both equal the string "unlimited", or both
    // are whole numbers. A limit of "unlimited" with remaining 5 gives unlimited false and limit
    // null, so the roster is rejected. When unlimited, limit and remaining stay null.
    val unlimited = seatRow.opt("limit") == "unlimited" && seatRow.opt("remaining") == "unlimited"
    val limit = teamWhole(seatRow.opt("limit"))
    val remaining = teamWhole(seatRow.opt("remaining"))
    if (!unlimited && (limit == null || remaining == null)) return null
    val seats = TeamSeats(
        enabled = seatRow.opt("enabled") as? Boolean ?: return null,
        used = teamWhole(seatRow.opt("used")) ?: return null,
        pending = teamWhole(seatRow.opt("pending")) ?: return null,
        limit = limit,
        remaining = remaining,
        unlimited = unlimited
    )
    return TeamRoster(workspaceId, workspaceName, members, pending, seats)
}

fun parseTeamRoles(body: JSONObject?): TeamRoles? {
    val data = body?.optJSONObject("data") ?: return null
    // This response uses snake_case keys, unlike the roster.
    val viewerRole = data.teamText("viewer_role")?.takeIf(TEAM_ROLES::contains) ?: return null
    val roleRows = data.optJSONArray("roles") ?: return null
    // The role and holder-count pairs keep response order; an unknown key or a non-whole count
    // rejects everything.
    val holdersByRole = (0 until roleRows.length()).map { index ->
        val row = roleRows.optJSONObject(index) ?: return null
        (row.teamText("key")?.takeIf(TEAM_ROLES::contains) ?: return null) to
            (teamWhole(row.opt("holders")) ?: return null)
    }
    // Every known role must be listed exactly once.
    if (holdersByRole.map { it.first }.toSet() != TEAM_ROLES.toSet() || holdersByRole.size != TEAM_ROLES.size) {
        return null
    }
    val capabilityRows = data.optJSONArray("capabilities") ?: return null
    val capabilities = (0 until capabilityRows.length()).map { index ->
        val row = capabilityRows.optJSONObject(index) ?: return null
        val roles = row.optJSONArray("allowed_roles") ?: return null
        // An unknown role in allowed_roles rejects the response; an empty list is accepted.
        val allowed = (0 until roles.length()).map {
            (roles.opt(it) as? String)?.takeIf(TEAM_ROLES::contains) ?: return null
        }
        TeamCapability(
            label = row.teamText("key")?.replace('_', ' ')?.replace('.', ' ')
                ?.replaceFirstChar { it.uppercase() } ?: return null,
            allowedRoles = allowed
        )
    }
    return TeamRoles(viewerRole, holdersByRole, capabilities)
}

fun teamRoleAllowed(
    viewerRole: String,
    members: List<TeamMember>,
    member: TeamMember,
    nextRole: String,
): Boolean {
    // Only owners and admins may change roles, and a change to the member's current role is
    // refused.
    if (viewerRole !in setOf("owner", "admin") || nextRole !in TEAM_ROLES || nextRole == member.role) return false
    // Admins can neither change an owner nor promote anyone to owner.
    if ((member.role == "owner" || nextRole == "owner") && viewerRole != "owner") return false
    // The last remaining owner cannot be demoted.
    if (member.role == "owner" && nextRole != "owner" && members.count { it.role == "owner" } <= 1) return false
    return true
}

fun teamMemberRemovalPayload(
    viewerRole: String,
    viewerUserId: String,
    members: List<TeamMember>,
    member: TeamMember,
    reassignUserId: String,
): JSONObject {
    // Returns the body for a removal request, or throws IllegalArgumentException with a
    // user-facing message.
    require(viewerRole in setOf("owner", "admin") && member.userId != viewerUserId) {
        "You cannot remove your own workspace membership."
    }
    // Uses a demotion to "member" as a probe. For an owner target it passes only when the viewer
    // is an owner and another owner remains.
    require(member.role != "owner" || teamRoleAllowed(viewerRole, members, member, "member")) {
        "Only an owner can remove another owner. Keep at least one workspace owner."
    }
    // An empty reassignUserId means no reassignment and is sent as JSON null.
    if (reassignUserId.isNotEmpty()) {
        // The target is matched by userId and must be a different membership than the one being
        // removed.
        require(members.any { it.id != member.id && it.userId == reassignUserId }) {
            "Choose another workspace member for reassignment."
        }
    }
    return JSONObject().put("reassignToUserId", reassignUserId.ifEmpty { null } ?: JSONObject.NULL)
}

fun teamInvitationPayload(
    emailsText: String,
    nameText: String,
    role: String,
    noteText: String,
    seats: TeamSeats,
): JSONObject {
    // Splits on whitespace, commas and semicolons, then lowercases and removes duplicates before
    // counting, so two entries that differ only in case count once.
    val recipients = emailsText.split(Regex("[\\s,;]+")).filter(String::isNotBlank)
        .map(String::lowercase).distinct()
    // A loose shape check: a local part, a single @, and a domain containing a dot, with no
    // spaces.
    val emailPattern = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
    require(
        recipients.size in 1..25 && recipients.all { it.length <= 320 && emailPattern.matches(it) }
    ) { "Enter 1 to 25 valid invitation email addresses." }
    // With a finite seat count, the deduplicated recipients must fit: 3 remaining seats and 4
    // recipients fail.
    require(seats.enabled && (
        seats.unlimited || (seats.remaining != null && recipients.size <= seats.remaining)
        )) { "There are not enough available seats for these invitations." }
    val identity = nameText.trim()
    val message = noteText.trim()
    // A name may only be given when exactly one address is invited.
    require(identity.isEmpty() || (recipients.size == 1 && identity.length in 2..200)) {
        "A name of 2 to 200 characters can be supplied for one invitee."
    }
    require((role == "member" || role == "admin") && message.length <= 1_200) {
        "Choose Member or Admin and a note of up to 1200 characters."
    }
    return JSONObject()
        .put("emails", JSONArray(recipients))
        .put("name", identity.ifEmpty { null } ?: JSONObject.NULL)
        .put("role", role)
        .put("note", message.ifEmpty { null } ?: JSONObject.NULL)
}

// Only https links with a host and without user info or fragment are kept.
private fun teamSafeLink(value: Any?): String? {
    // URI syntax errors are caught by runCatching and give null; an accepted link is returned as
    // the original string.
    val candidate = value as? String ?: return null
    return runCatching {
        val uri = URI(candidate)
        candidate.takeIf {
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null
        }
    }.getOrNull()
}

/**
 * The link is optional: a rejected link becomes null and does not reject the receipt, unlike the
 * other fields.
 */
private fun JSONObject?.toInvitationReceipt(): TeamInvitationReceipt? {
    val source = this ?: return null
    return TeamInvitationReceipt(
        id = source.teamText("id") ?: return null,
        email = source.teamText("email") ?: return null,
        sent = source.opt("sent") as? Boolean ?: return null,
        link = teamSafeLink(source.opt("link")),
        expiresAt = teamDate(source.opt("expiresAt")) ?: return null
    )
}

fun parseTeamSettingsReceipt(
    body: JSONObject?,
    command: TeamSettingsCommand,
    workspaceId: String,
): TeamSettingsReceipt? {
    val data = body?.optJSONObject("data") ?: return null
    // Each kind checks that the response echoes the identifiers of the command. For rename, the
    // tenant id must equal workspaceId and the name must equal the payload name. An unknown kind
    // gives null.
    return when (command.kind) {
        "renew_email", "renew_copy" -> data.optJSONObject("invitation").toInvitationReceipt()
            ?.takeIf { it.id == command.id && it.email == command.invitationEmail }
            ?.let { TeamSettingsReceipt(invitations = listOf(it)) }

        "invite" -> {
            // The invite check needs the payload that was sent, to compare emails and role.
            val payload = command.payload ?: return null
            val requested = payload.optJSONArray("emails")?.let { array ->
                (0 until array.length()).map { array.opt(it) as? String ?: return null }.toSet()
            } ?: return null
            val invitations = data.optJSONArray("invitations")?.let { array ->
                (0 until array.length()).map { index ->
                    val row = array.optJSONObject(index) ?: return null
                    // Every returned invitation must carry exactly the requested role value.
                    if (row.opt("role") != payload.opt("role")) return null
                    row.toInvitationReceipt() ?: return null
                }
            } ?: return null
            // The lowercased returned emails must equal the requested set. The count must equal
            // the length of the payload emails array, and invitation ids must be unique.
            if (invitations.map { it.email.lowercase() }.toSet() != requested ||
                invitations.size != payload.opt("emails").let { (it as JSONArray).length() } ||
                invitations.map { it.id }.distinct().size != invitations.size
            ) return null
            TeamSettingsReceipt(invitations = invitations)
        }

        "revoke" -> TeamSettingsReceipt().takeIf {
            // A revoke receipt carries no data; it only confirms that the revoked invitation id
            // was echoed.
            data.optJSONObject("invitation")?.opt("id") == command.id
        }

        "role" -> {
            val member = data.optJSONObject("member") ?: return null
            // The role is taken from the command payload, and the returned member must match the
            // command's id, its userId and this role.
            val role = command.payload?.opt("role") as? String ?: return null
            TeamSettingsReceipt(changedRole = role).takeIf {
                member.opt("id") == command.id && member.opt("userId") == command.memberUserId &&
                    member.opt("role") == role
            }
        }

        "remove" -> data.optJSONObject("member")?.let { member ->
            TeamSettingsReceipt(billingDeferred = member.opt("billingSync") == "deferred")
                .takeIf {
                    // billingSync must be "complete" or "deferred". The receipt flags
                    // billingDeferred only for "deferred".
                    member.opt("userId") == command.memberUserId &&
                        member.opt("billingSync") in setOf("complete", "deferred")
                }
        }

        "rename" -> data.optJSONObject("tenant")?.takeIf { tenant ->
            tenant.opt("id") == workspaceId && tenant.opt("name") == command.payload?.opt("name")
        }?.let { tenant ->
            TeamSettingsReceipt(workspaceName = tenant.teamText("name") ?: return null)
        }

        else -> null
    }
}

/** Team management is for workspace owners and admins. */
fun String?.canManageWorkspace(): Boolean = this == "owner" || this == "admin"
