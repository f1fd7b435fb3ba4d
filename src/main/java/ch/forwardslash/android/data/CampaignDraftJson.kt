/*
 * Turns a complete JSON text into org.json values with a recursive-descent reader whose cursor i
 * walks through text. parse reads one value from depth zero, then requires nothing but whitespace
 * after it. value picks a branch by the first character and recurses for objects and arrays, using
 * take for punctuation and ws for spacing. The cursor and node count belong to the instance, so
 * each instance parses once.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

// Strict JSON reader: rejects duplicate keys, deep nesting, oversized input and lossy numbers.
internal class CampaignDraftJson(val text: String) {
    /**
     * i is the read cursor; nodes counts every value read during the whole parse.
     */
    var i = 0; var nodes = 0
    /**
     * The limit counts UTF-8 bytes, so multi-byte characters use more of it than text.length
     * suggests.
     */
    init { require(text.toByteArray(Charsets.UTF_8).size <= 16 * 1024 * 1024) { "Complete response exceeds the device resource limit; no rows were truncated." } }
    fun parse(): Any { val value = value(0); ws(); require(i == text.length); return value }
    fun value(depth: Int): Any {
        // A 25th nesting level or a 500,001st value fails before anything is built.
        require(depth <= 24 && ++nodes <= 500_000)
        ws(); require(i < text.length)
        // Numbers must survive a double round trip: 0.1 passes, while 1e400 (infinite) and
        // 12345678901234567890 (rounded) are rejected. Objects reject repeated keys, and a
        // trailing comma fails because string() then needs a quote.
        return when (text[i]) {
            '"' -> string()
            '{' -> JSONObject().also { i++; if (!take('}')) do { val key = string(); require(!it.has(key)); require(take(':')); it.put(key, value(depth + 1)) } while (!take('}').also { closed -> if (!closed) require(take(',')) }) }
            '[' -> JSONArray().also { i++; if (!take(']')) do { it.put(value(depth + 1)) } while (!take(']').also { closed -> if (!closed) require(take(',')) }) }
            't' -> { require(text.startsWith("true", i)); i += 4; true }
            'f' -> { require(text.startsWith("false", i)); i += 5; false }
            'n' -> { require(text.startsWith("null", i)); i += 4; JSONObject.NULL }
            else -> { val start = i; while (i < text.length && text[i] !in " \t\r\n,]}") i++; val token = text.substring(start, i); require(token.matches(Regex("""-?(?:0|[1-9][0-9]*)(?:\.[0-9]+)?(?:[eE][+-]?[0-9]+)?"""))); BigDecimal(token).also { d -> val dv = d.toDouble(); require(dv.isFinite() && d.compareTo(BigDecimal.valueOf(dv)) == 0) { "Unsupported lossy numeric wire value" } } }
        }
    }
    // Validates the escapes by hand, then lets org.json decode the quoted literal.
    fun string(): String { ws(); val start = i; require(text[i++] == '"'); while (i < text.length) { val c = text[i++]; if (c == '"') return JSONArray("[${text.substring(start, i)}]").getString(0); require(c >= ' '); if (c == '\\') { require(i < text.length); if (text[i++] == 'u') { require(i + 4 <= text.length && text.substring(i, i + 4).all { it in "0123456789abcdefABCDEF" }); i += 4; continue }; require(text[i - 1] in "\"\\/bfnrt") } }; error("Unclosed string") }
    fun take(c: Char): Boolean { ws(); val open = i < text.length && text[i] == c; if (open) i++; return open }
    fun ws() { while (i < text.length && text[i] in " \t\r\n") i++ }
}
