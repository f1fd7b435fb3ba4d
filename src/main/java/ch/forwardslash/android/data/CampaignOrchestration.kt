/*
 * Validates an orchestration object against a fixed schema and builds an instance only if every
 * check passes, keeping the text of the validated capture; the private constructor leaves parse as
 * the only way in, and equality is plain text comparison.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/** The campaign orchestration payload, carried opaquely as the server's JSON text. */
class CampaignOrchestration private constructor(val raw: String) {
    fun toJson(): JSONObject = JSONObject(raw)

    /** Content equality by comparing the raw JSON text. */
    fun contentEquals(other: CampaignOrchestration?): Boolean = other != null && raw == other.raw

    companion object {
        /** Validates the payload's closed shape and bounds; throws on any violation. */
        internal fun parse(input: JSONObject): CampaignOrchestration {
            val o = schemaCapture(input).obj()
            // Pins the allowed top-level keys.
            o.exact("schemaVersion", "ownerId", "teamMemberIds", "steps", "linkedSequence")
            o["schemaVersion"].whole(1, 1)
            // A null owner is allowed, but a present one must keep some text after trimming.
            o["ownerId"].nullable { require(it.text(200).trim { c -> c in schemaTrimCharacters }.isNotEmpty()) }
            val members =
                o["teamMemberIds"]
                    .array(50)
                    .map {
                        val id = it.text(200)
                        require(id.trim { c -> c in schemaTrimCharacters }.isNotEmpty())
                        id
                    }
            // A repeated member id shrinks the set, so for example [a, b, a] gives 2 against 3 and
            // fails.
            require(members.toSet().size == members.size)
            val steps = o["steps"].array(12)
            // Between one and twelve steps.
            require(steps.isNotEmpty())
            val ids = mutableSetOf<String>()
            val kinds = mutableSetOf<String>()
            steps.forEach {
                val step = it.obj().exact("id", "kind", "condition", "waitDays", "enabled")
                // Set add returns false on a repeat, so a duplicate step id, or a second step of
                // the same kind, fails validation.
                require(ids.add(step["id"].text(80)))
                require(kinds.add(step["kind"].choice(CAMPAIGN_SCHEMA_STEP_KINDS)))
                step["condition"].choice(schemaConditions)
                step["waitDays"].whole(0, 365)
                step["enabled"].bool()
            }
            // The linked sequence is optional; when present, its keys are pinned and each value is
            // bounded.
            o["linkedSequence"].nullable {
                val l = it.obj().exact("id", "name", "version", "status", "activeRevisionId")
                l["id"].text(200)
                l["name"].text(200)
                l["version"].whole()
                l["status"].text(80)
                l["activeRevisionId"].nullable { id -> id.text(200) }
            }
            // Reached only after every require has passed.
            return CampaignOrchestration(o.json())
        }
    }
}
