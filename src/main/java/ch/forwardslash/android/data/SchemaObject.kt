/*
 * Object node whose fields render recursively; get and exact check lookups and shape.
 */
package ch.forwardslash.android.data

internal data class SchemaObject(val fields: Map<String, SchemaValue>) : SchemaValue {
    // Keys are sorted so the output is stable
    override fun json(): String = fields.keys.sorted().joinToString(separator = ",", prefix = "{", postfix = "}") {
        "${schemaQuote(it)}:${fields.getValue(it).json()}"
    }

    /**
     * An absent key throws instead of returning null.
     */
    operator fun get(key: String): SchemaValue = fields[key] ?: throw IllegalArgumentException("Missing $key.")

    /**
     * Returns this only when the key sets match exactly; extra or missing keys throw.
     */
    fun exact(vararg keys: String): SchemaObject {
        require(fields.keys == keys.toSet()) { "Unknown or missing Campaign fields." }
        return this
    }
}
