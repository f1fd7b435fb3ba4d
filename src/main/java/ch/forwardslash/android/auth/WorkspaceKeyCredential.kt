/*
 * Holds a workspace key credential, built either from a server response (parse) or from the app's
 * own stored JSON (stored), and serialises it back out. json() writes exactly the keys that
 * stored() reads, so the two round-trip. Both factories end with valid(origin), so each instance
 * they return is bound to the origin the caller expects. Bad input surfaces as
 * IllegalArgumentException from require or as JSONException from the org.json getters. profile()
 * reshapes the same fields into a user object with a single membership.
 */
package ch.forwardslash.android.auth

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class WorkspaceKeyCredential(
    val token: String,
    val userId: String,
    val tenantId: String,
    val name: String,
    val email: String,
    val workspace: String,
    val role: String,
    val origin: String
) {
    fun json(): JSONObject = JSONObject().put("token", token).put("userId", userId).put("tenantId", tenantId)
        .put("name", name).put("email", email).put("workspace", workspace).put("role", role)
        .put("origin", origin)

    /**
     * Role must be one of these exact lowercase strings, so "Owner" fails.
     */
    fun valid(expected: String) = origin == expected && validToken(token) &&
        validIdentifier(userId) && validIdentifier(tenantId) && role in setOf("owner", "admin", "member")

    /**
     * supportSession is always JSON null, and the one membership is always marked active.
     */
    @Throws(JSONException::class)
    fun profile(): JSONObject = JSONObject().put("user", JSONObject().put("id", userId).put("name", name).put("email", email))
        .put("currentTenantId", tenantId).put("supportSession", JSONObject.NULL).put(
            "memberships",
            JSONArray().put(
                JSONObject().put("tenantId", tenantId).put("name", workspace)
                    .put("role", role).put("active", true)
            )
        )

    companion object {
        fun parse(token: String, raw: JSONObject, origin: String): WorkspaceKeyCredential {
            // opt returns null for a missing key, which fails this equality and throws.
            require(raw.opt("product") == "forwardslash.ch")
            val userId = raw.requiredText("userId")
            // The server's organizationId becomes tenantId, and organization.name becomes
            // workspace.
            val tenantId = raw.requiredText("organizationId")
            val user = raw.getJSONObject("user")
            val organization = raw.getJSONObject("organization")
            val capabilities = raw.getJSONArray("capabilities")
            require(user.requiredText("id") == userId)
            require(organization.requiredText("id") == tenantId)
            // The array needs at least one element equal to the string "read"; an empty array
            // fails, and non-string elements are skipped.
            require((0 until capabilities.length()).any { capabilities.opt(it) == "read" })
            return WorkspaceKeyCredential(
                token,
                userId,
                tenantId,
                user.requiredText("name"),
                user.requiredText("email"),
                organization.requiredText("name"),
                raw.requiredText("role"),
                origin
            ).also { require(it.valid(origin)) }
        }

        // The origin is read from raw but validated against the argument, so a credential stored
        // for another origin is rejected here.
        fun stored(raw: JSONObject, origin: String) = WorkspaceKeyCredential(
            raw.requiredText("token"),
            raw.requiredText("userId"),
            raw.requiredText("tenantId"),
            raw.requiredText("name"),
            raw.requiredText("email"),
            raw.requiredText("workspace"),
            raw.requiredText("role"),
            raw.requiredText("origin")
        ).also { require(it.valid(origin)) }
    }
}
