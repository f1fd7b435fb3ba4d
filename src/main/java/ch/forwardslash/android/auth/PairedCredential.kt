/*
 * Holds a paired session's token and identifiers together with the origin they were received from,
 * and decides whether that pairing still applies. parse builds one from a pairing response, where
 * the user and workspace ids sit in nested objects; stored rebuilds one from the flat object that
 * json writes. Both accept the result only if valid passes for the expected origin. admits then
 * checks a fetched profile against the stored user and tenant.
 */
package ch.forwardslash.android.auth

import org.json.JSONException
import org.json.JSONObject

internal data class PairedCredential(
    val token: String,
    val sid: String,
    val userId: String,
    val tenantId: String,
    val origin: String,
) {
  /**
   * The origin must match exactly, and every token and identifier check must pass.
   */
  fun valid(expectedOrigin: String): Boolean =
      origin == expectedOrigin &&
          validToken(token) &&
          listOf(sid, userId, tenantId).all(::validIdentifier)

  fun json(): JSONObject =
      JSONObject()
          .put("token", token)
          .put("sid", sid)
          .put("userId", userId)
          .put("tenantId", tenantId)
          .put("origin", origin)

  /**
   * Accepts only when the user id and current tenant match, supportSession is missing or null, and
   * exactly one membership names this tenant. That membership must be active with the boolean true
   * and hold an allowed role, so two entries for the same tenant fail.
   */
  fun admits(profile: JSONObject): Boolean {
    val memberships = profile.optJSONArray("memberships") ?: return false
    val active =
        (0 until memberships.length())
            .mapNotNull { memberships.optJSONObject(it) }
            .filter { it.optString("tenantId") == tenantId }
    return profile.optJSONObject("user")?.optString("id") == userId &&
        profile.optString("currentTenantId") == tenantId &&
        profile.isNull("supportSession") &&
        active.size == 1 &&
        active[0].opt("active") == true &&
        active[0].optString("role") in setOf("member", "admin", "owner", "agency")
  }

  companion object {
    /** Builds a credential from a pairing response; the origin is the one it was received from. */
    @Throws(JSONException::class)
    fun parse(
        raw: JSONObject,
        origin: String,
    ): PairedCredential {
      val credential =
          PairedCredential(
              token = raw.requiredText("token"),
              sid = raw.requiredText("sid"),
              userId = raw.getJSONObject("user").requiredText("id"),
              tenantId = raw.getJSONObject("workspace").requiredText("id"),
              origin = origin,
          )
      // A failed check throws IllegalArgumentException, not JSONException, so callers see both
      // kinds.
      require(credential.valid(origin))
      return credential
    }

    /** Restores a credential written by [json]; its stored origin must match the expected one. */
    fun stored(
        raw: JSONObject,
        origin: String,
    ): PairedCredential {
      val credential =
          PairedCredential(
              token = raw.requiredText("token"),
              sid = raw.requiredText("sid"),
              userId = raw.requiredText("userId"),
              tenantId = raw.requiredText("tenantId"),
              origin = raw.requiredText("origin"),
          )
      // Because valid compares the stored origin, a credential saved under another origin is
      // refused here.
      require(credential.valid(origin))
      return credential
    }
  }
}
