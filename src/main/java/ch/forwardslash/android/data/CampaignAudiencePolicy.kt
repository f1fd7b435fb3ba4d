/*
 * Keeps a campaign audience policy as the JSON text that passed validation. parse is the only way
 * to create one: it checks every field with the schema helpers, caps the sizes of the ID lists,
 * and stores the re-serialized result.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

class CampaignAudiencePolicy private constructor(val raw: String) {
    val version: Long
        get() = schemaCapture(toJson()).obj()["version"].whole()

    /**
     * Builds a new JSONObject from raw on every call, so changing the returned object leaves the
     * policy unchanged.
     */
    fun toJson(): JSONObject = JSONObject(raw)

    /**
     * Compares the stored text character for character.
     */
    fun contentEquals(other: CampaignAudiencePolicy?): Boolean = other != null && raw == other.raw

    companion object {
        internal fun parse(input: JSONObject): CampaignAudiencePolicy {
            val policy = schemaCapture(input).obj().exact(
                "version", "recentContact", "excludedListIds", "excludedContactIds",
                "excludedCompanyIds", "suggestionDecisions", "updatedAt", "updatedBy"
            )
            policy["version"].whole()
            policy["recentContact"].obj().exact("enabled", "amount", "unit").also {
                it["enabled"].bool()
                it["amount"].whole(1, 365)
                it["unit"].choice(setOf("days", "months"))
            }
            // IDs must not carry leading or trailing trim characters
            mapOf(
                "excludedListIds" to 100,
                "excludedContactIds" to 500,
                "excludedCompanyIds" to 500
            ).forEach { (key, limit) -> policy[key].array(limit).forEach { id -> id.text(160).let { require(it == it.trim { character -> character in schemaTrimCharacters }) } } }
            val decisions = policy["suggestionDecisions"].obj()
            require("__proto__" !in decisions.fields)
            decisions.fields.values.forEach { it.choice(setOf("accepted", "dismissed")) }
            policy["updatedAt"].nullable { schemaTimestamp(it.text(Int.MAX_VALUE)) }
            policy["updatedBy"].nullable { it.text(Int.MAX_VALUE, true) }
            return CampaignAudiencePolicy(policy.json())
        }
    }
}
