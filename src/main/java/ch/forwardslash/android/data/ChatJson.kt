/*
 * Parses JSON text strictly by recursive descent, where value dispatches on the first non-space
 * character and objects and arrays recurse one level deeper. One index cursor and one node counter
 * are shared by every call, so each instance parses its text once through parse. Objects keep key
 * order and come back unmodifiable, and numbers stay as their text inside ChatNumber.
 */
package ch.forwardslash.android.data

import java.util.Collections

/** Small exact-value JSON parser: numbers retain their original decimal spelling. */
internal class ChatJson(private val text: String) {
    private var index = 0
    private var nodes = 0
    /**
     * Input over 4 MiB of UTF-8 bytes is rejected before parsing starts.
     */
    init { require(text.toByteArray(Charsets.UTF_8).size <= 4_194_304) }

    /**
     * Trailing whitespace is allowed, but any other leftover text fails, so "1 2" is rejected.
     */
    fun parse(): Any? = value(0).also { space(); require(index == text.length) }
    private fun space() { while (index < text.length && text[index] in " \t\r\n") index += 1 }
    private fun take(c: Char): Boolean { space(); return if (index < text.length && text[index] == c) { index += 1; true } else false }
    private fun value(depth: Int): Any? {
        // More than 16 levels of nesting, or more than 100,000 values in all, throws
        // IllegalArgumentException.
        require(depth <= 16 && ++nodes <= 100_000)
        space(); require(index < text.length)
        return when (text[index]) {
            '{' -> { index += 1; linkedMapOf<String, Any?>().also { if (!take('}')) while (true) {
                // A duplicate key is rejected, not overwritten.
                space(); val key = string(); require(key !in it && take(':')); it[key] = value(depth + 1)
                if (take('}')) break; require(take(','))
            } }.let { Collections.unmodifiableMap(it) } }
            '[' -> { index += 1; buildList { if (!take(']')) while (true) { add(value(depth + 1)); if (take(']')) break; require(take(',')) } }.let(::frozen) }
            '"' -> string()
            't' -> literal("true", true); 'f' -> literal("false", false); 'n' -> literal("null", null)
            else -> { val start = index; while (index < text.length && text[index] !in " \t\r\n,]}") index += 1
                // A number runs to the next whitespace, comma or closing bracket and must match
                // JSON number grammar, so 01, 1. or +1 fail.
                text.substring(start, index).also { require(it.matches(Regex("""-?(?:0|[1-9][0-9]*)(?:\.[0-9]+)?(?:[eE][+-]?[0-9]+)?"""))) }.let(::ChatNumber) }
        }
    }
    private fun literal(word: String, result: Any?): Any? { require(text.startsWith(word, index)); index += word.length; return result }
    private fun string(): String {
        require(index < text.length && text[index++] == '"')
        return buildString { while (true) {
            // Running off the end throws IllegalStateException here, unlike the other failures.
            check(index < text.length) { "Unterminated JSON string" }; val c = text[index++]
            if (c == '"') return@buildString
            // Raw control characters inside strings are rejected.
            require(c >= ' ')
            if (c != '\\') { append(c); continue }
            require(index < text.length)
            when (val e = text[index++]) {
                '"', '\\', '/' -> append(e); 'b' -> append('\b'); 'f' -> append('\u000C'); 'n' -> append('\n')
                'r' -> append('\r'); 't' -> append('\t'); 'u' -> {
                    require(index + 4 <= text.length)
                    append(text.substring(index, index + 4).also { h -> require(h.all { it in "0123456789abcdefABCDEF" }) }.toInt(16).toChar())
                    index += 4
                }
                else -> error("Invalid string escape")
            }
        } }
    }
}
