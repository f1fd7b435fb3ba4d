/*
 * Holds one bridge request, checks its fields when it is built, and turns it into the JSON text
 * posted into the page.
 */
package ch.forwardslash.android.auth

import org.json.JSONObject

/**
 * One hop the bridge makes. Its `body` is present exactly when `op == start`.
 * `me` and `logout` carry no body. [toString] never prints the body.
 */
data class HostedAuthRequest(
    val id: String,
    val op: String,
    val body: JSONObject?,
    val carriesCredentials: Boolean,
) {
    /** When [op] is `start`, [body] must be present; otherwise it must be absent. */
    init {
        // require throws IllegalArgumentException when the id fails the BRIDGE_ID pattern, so no
        // request exists with a malformed id.
        require(BRIDGE_ID.matches(id))
        require(op in setOf(HostedAuthOp.START, HostedAuthOp.ME, HostedAuthOp.LOGOUT))
        // For example, op start with a null body compares false to true and throws, while op me
        // with a null body compares false to false and passes.
        require((body != null) == (op == HostedAuthOp.START))
    }

    /** The JSON text posted into the page. */
    fun toJson(clientApp: String): String = JSONObject()
        .put("v", 1)
        .put("id", id)
        .put("op", op)
        .put("client", clientApp)
        .apply { if (body != null) put("body", body) }
        .toString()

    /** Never prints the body, which can carry login credentials. */
    override fun toString(): String = "HostedAuthRequest(id=$id, op=$op)"
}
