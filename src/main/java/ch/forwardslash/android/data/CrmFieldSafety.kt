/*
 * Classifies CRM field keys as sensitive by substring match.
 */
package ch.forwardslash.android.data

fun isSensitiveCrmFieldKey(key: String): Boolean {
    // Lowercasing and dropping non-alphanumerics makes "API_Key" become "apikey", so it matches.
    val normalized = key.lowercase().filter { it.isLetterOrDigit() }
    return listOf("token", "secret", "password", "cookie", "authorization", "apikey")
        .any { normalized.contains(it) }
}
