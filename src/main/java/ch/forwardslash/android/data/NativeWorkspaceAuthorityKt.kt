/*
 * Checks an API response against a workspace and an optional expected actor, and returns
 * NativeWorkspaceAuthority only when every check passes; runCatching turns any failed require,
 * cast or lookup into null.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

fun nativeWorkspaceAuthority(
    response: ApiResponse,
    workspaceId: String,
    expectedActor: String? = null
): NativeWorkspaceAuthority? = runCatching {
    fun requireIdentity(value: Any?): String {
        val value = value as? String ?: error("Missing identity")
        // Accepts 1 to 200 letters, digits, underscores or hyphens, starting with a letter or
        // digit.
        require(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,199}").matches(value))
        return value
    }
    requireIdentity(workspaceId)
    require(response.status == 200 && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    require(data.opt("currentTenantId") == workspaceId)
    val actorId = requireIdentity(data.getJSONObject("user").get("id"))
    require(expectedActor == null || actorId == expectedActor)
    val memberships = data.getJSONArray("memberships").let { rows ->
        (0 until rows.length()).map(rows::getJSONObject)
    }.filter { it.opt("tenantId") == workspaceId }
    // If the workspace has zero or duplicate memberships, single() throws, so the result is null.
    val membership = memberships.single()
    require(membership.opt("active") == true)
    val role = membership.get("role") as String
    require(role in setOf("member", "admin", "owner"))
    val supportState = data.opt("supportSession")
    // A missing or JSON null value means no support session; any other non-object value rejects
    // the response.
    val supportSession = when (supportState) {
        null, JSONObject.NULL -> false
        is JSONObject -> supportState.get("active") as Boolean
        else -> error("Unconfirmed support state")
    }
    NativeWorkspaceAuthority(actorId, workspaceId, role, supportSession)
}.getOrNull()
