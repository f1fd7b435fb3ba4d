/*
 * Validates a campaign canvas JSON object against a fixed schema and stores the accepted result as
 * a canonical string. parse works top-down: a size cap and a version check, then each node, then
 * the edges and the goal override, which both depend on the node ids gathered first. Any failed
 * check throws from require or an explicit throw, so no CampaignCanvas is built from rejected
 * input. Nodes and edges are re-sorted by id before serialisation, and contentEquals compares
 * those stored strings.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/** Complete canonical native representation of one campaign canvas. */
class CampaignCanvas private constructor(val raw: String) {
    /** Returns a defensive copy of the canonical JSON document. */
    fun toJson(): JSONObject = JSONObject(raw)

    /**
     * Compares the stored canonical strings, and a null argument gives false.
     */
    fun contentEquals(other: CampaignCanvas?): Boolean = other != null && raw == other.raw

    companion object {
        internal fun parse(input: JSONObject): CampaignCanvas {
            val canvas = schemaCapture(input).obj()
                .exact("schemaVersion", "nodes", "edges", "goalOverride", "preset")
            // The size is measured in UTF-8 bytes: 200 × 1024 = 204,800. It is checked before any
            // per-node work.
            require(canvas.json().toByteArray(Charsets.UTF_8).size <= 204_800) { "Canvas exceeds 200 KiB." }
            // Only version 1 is accepted.
            canvas["schemaVersion"].whole(1, 1)

            // Filled while nodes are parsed and later read by the edge and goalOverride checks, so
            // nodes must be handled first.
            val nodeIds = LinkedHashSet<String>()
            var pages = 0
            val nodes = canvas["nodes"].array(100).map { value ->
                var node = value.obj().exact("id", "kind", "position", "resource", "config")
                // add returns false for a repeated id, which makes the require fail.
                require(nodeIds.add(node["id"].opaque()))
                val kind = node["kind"].choice(CAMPAIGN_SCHEMA_NODE_KINDS)
                // A canvas holds at most one page node.
                if (kind == "page") require(++pages <= 1)
                val position = node["position"].obj().exact("x", "y")
                position["x"].whole(-100_000, 100_000)
                position["y"].whole(-100_000, 100_000)

                node["resource"].nullable { resourceValue ->
                    val resource = resourceValue.obj().exact("type", "id")
                    // A resource's type must equal the one mapped for this node kind in
                    // schemaResources.
                    require(resource["type"].text(200) == schemaResources[kind])
                    resource["id"].opaque(200)
                }

                val config = node["config"].obj()
                when (kind) {
                    "research" -> {
                        config.exact("requestEnrichment")["requestEnrichment"].bool()
                    }

                    "list" -> config.exact("mode")["mode"].choice(setOf("live", "snapshot"))
                    "page" -> config.exact()
                    "filter" -> {
                        config.exact("filter")
                        // The array is passed by reference, so any change schemaFilter makes to
                        // the counter is shared across its calls.
                        val depth = intArrayOf(0)
                        val filter = schemaFilter(config["filter"], 0, depth)
                        // Replace the config with its normalised filter.
                        node = node.copy(node.fields + ("config" to SchemaObject(mapOf("filter" to filter))))
                    }

                    "task" -> {
                        config.exact("taskKind", "dueOffsetSeconds")
                        config["taskKind"].choice(setOf("general", "follow_up", "linkedin_manual"))
                        // A null offset is allowed. Otherwise it must lie between zero and
                        // 31,536,000 seconds.
                        config["dueOffsetSeconds"].nullable { seconds -> seconds.whole(0, 31_536_000) }
                    }

                    "booking" -> config.exact()
                    "email" -> config.exact()
                    "call" -> config.exact("mode")["mode"].choice(setOf("human", "dialler"))
                    "message" -> config.exact("channel")["channel"]
                        .choice(setOf("sms", "linkedin_manual"))

                    "youtube" -> require(
                        Regex("[A-Za-z0-9_-]{11}").matches(
                            config.exact("videoId")["videoId"].text(11)
                        )
                    )
                }
                // Returns node, which in the filter branch is the rebuilt copy.
                node
            }.sortedBy { it["id"].text(80) }

            val edgeIds = LinkedHashSet<String>()
            val edges = canvas["edges"].array(150).map { value ->
                val edge = value.obj().exact("id", "from", "to", "timing")
                require(edgeIds.add(edge["id"].opaque()))
                val from = edge["from"].opaque()
                val to = edge["to"].opaque()
                // Rejects self-loops and endpoints that name no parsed node.
                require(from != to && from in nodeIds && to in nodeIds)
                val timing = edge["timing"].obj()
                // Only immediate and delay timings are accepted, and any other kind throws. A
                // delay needs between 60 and 31,536,000 seconds.
                when (timing["kind"].text(100)) {
                    "immediate" -> timing.exact("kind")
                    "delay" -> timing.exact("kind", "seconds")["seconds"].whole(60, 31_536_000)
                    else -> throw IllegalArgumentException("Unsupported connection timing.")
                }
                edge
            }.sortedBy { it["id"].text(80) }

            canvas["goalOverride"].nullable {
                val goal = it.obj().exact("signal", "nodeId")
                goal["signal"].choice(schemaSignals)
                // The goal must point at a node id from this canvas.
                require(goal["nodeId"].opaque() in nodeIds)
            }
            canvas["preset"].nullable {
                val preset = it.obj().exact("key", "version")
                preset["key"].opaque()
                preset["version"].whole(1, 1_000_000)
            }

            // Nodes and edges replace the originals in id order, so their order in the input does
            // not carry into the stored string that contentEquals compares.
            return CampaignCanvas(
                canvas.copy(
                    canvas.fields + mapOf(
                        "nodes" to SchemaArray(nodes),
                        "edges" to SchemaArray(edges)
                    )
                ).json()
            )
        }
    }
}
