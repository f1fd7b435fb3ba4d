/*
 * Checks that a raw text is one JSON object within the 131,072-byte limit, stricter than plain
 * JSON. One cursor, at, is shared by all methods and only moves forward. Nested values recurse
 * through value with a depth counter. Each helper throws IllegalArgumentException on the first
 * mismatch, so validate either returns or throws.
 */
package ch.forwardslash.android.data

internal class NativePageKindRawScanner(private val text: String) {
    private var at = 0

    /**
     * Trailing whitespace is allowed, but any other text after the closing brace fails the final
     * check.
     */
    fun validate() {
        require(text.toByteArray(Charsets.UTF_8).size <= 131_072)
        space(); require(at < text.length && text[at] == '{'); value(0); space()
        require(at == text.length)
    }

    private fun space() { while (at < text.length && text[at] in " \t\r\n") at += 1 }
    private fun take(c: Char) { require(at < text.length && text[at++] == c) }

    /**
     * The top object enters at depth 0, so nesting deeper than 32 levels below it is rejected.
     */
    private fun value(depth: Int) {
        require(depth <= 32); space(); require(at < text.length)
        when (text[at]) {
            '{' -> {
                at += 1; space(); val keys = LinkedHashSet<String>()
                if (at < text.length && text[at] == '}') { at += 1; return }
                while (true) {
                    // Keys must be ASCII and unique within their object; a repeated key fails
                    // because LinkedHashSet.add returns false.
                    val key = string(); require(key.all { it <= '\u007F' } && keys.add(key))
                    space(); take(':'); value(depth + 1); space()
                    // A comma must come before the next key, so a trailing comma reaches string()
                    // on '}' and fails.
                    if (at < text.length && text[at] == '}') { at += 1; return }
                    take(','); space()
                }
            }
            '[' -> {
                at += 1; space()
                if (at < text.length && text[at] == ']') { at += 1; return }
                while (true) {
                    value(depth + 1); space()
                    if (at < text.length && text[at] == ']') { at += 1; return }
                    take(','); space()
                }
            }
            '"' -> string()
            't' -> literal("true"); 'f' -> literal("false"); 'n' -> literal("null")
            else -> {
                val start = at
                // Any character outside this set stops the run, and the collected run must then
                // pass nativePageKindSafeNumberLexeme.
                while (at < text.length && text[at] in "-+0123456789.eE") at += 1
                require(nativePageKindSafeNumberLexeme(text.substring(start, at)))
            }
        }
    }

    private fun literal(value: String) {
        require(text.startsWith(value, at)); at += value.length
    }

    private fun string(): String {
        take('"'); val out = StringBuilder()
        // Raw characters below 0x20 are rejected, so control characters must be escaped.
        while (at < text.length) when (val ch = text[at++]) {
            '"' -> return out.toString().also { value ->
                var i = 0; while (i < value.length) {
                    val current = value[i++]
                    if (current.isHighSurrogate()) {
                        require(i < value.length && value[i].isLowSurrogate()); i += 1
                    } else require(!current.isLowSurrogate())
                }
            }
            '\\' -> {
                require(at < text.length)
                when (val escape = text[at++]) {
                    '"', '\\', '/' -> out.append(escape)
                    'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                    'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                    'u' -> {
                        require(at + 4 <= text.length)
                        val hex = text.substring(at, at + 4)
                        require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                        // Four hex digits become one UTF-16 unit; a pair needs two consecutive
                        // escapes.
                        out.append(hex.toInt(16).toChar()); at += 4
                    }
                    else -> error("JSON escape")
                }
            }
            else -> { require(ch.code >= 0x20); out.append(ch) }
        }
        // Reached when the text ends before the closing quote.
        throw IllegalArgumentException("Failed requirement.")
    }
}
