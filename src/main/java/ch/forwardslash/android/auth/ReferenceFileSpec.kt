/*
 * Turns file-chooser settings (mode, capture flag and accept strings) into the MIME types for the
 * picker intent. It also turns them into the rules accepts uses to check each picked file's name
 * and reported MIME type.
 */
package ch.forwardslash.android.auth

internal data class ReferenceFileSpec(
    val multiple: Boolean,
    val intentTypes: List<String>,
    val acceptedTypes: Set<String>,
    val extensions: Set<String>,
) {
  fun accepts(name: String, mime: String?): Boolean {
    // Empty names, names over 255 characters, and names with control characters or path separators
    // are always refused.
    if (name.isEmpty() || name.length > 255 || name.any { it.isISOControl() || it == '/' || it == '\\' }) return false
    val extension = name.substringAfterLast('.', "").lowercase()
    return acceptedTypes.contains("*/*") ||
        extension in extensions ||
        mime?.substringBefore(';')?.trim()?.lowercase()?.let { actual ->
          acceptedTypes.contains(actual) || acceptedTypes.contains("${actual.substringBefore('/')}/*")
        } == true
  }

  companion object {
    fun create(
        mode: Int,
        capture: Boolean,
        accept: List<String>,
        mimeForExtension: (String) -> String?,
    ): ReferenceFileSpec? {
      // Only modes 0 and 1 are handled; capture requests get no spec.
      if (mode !in setOf(0, 1) || capture) return null
      val mimes = linkedSetOf<String>()
      val extensions = linkedSetOf<String>()
      val mimePattern = Regex("^[a-z0-9!#$&^_.+*-]+/[a-z0-9!#$&^_.+*-]+$")
      val extensionPattern = Regex("^\\.[a-z0-9]{1,16}$")
      accept
          .flatMap { it.split(',') }
          .map { it.trim().lowercase() }
          .forEach { value ->
            when {
              value.matches(extensionPattern) -> extensions.add(value.drop(1))
              value.matches(mimePattern) &&
                  (value == "*/*" || !value.substringBefore('/').contains('*')) &&
                  (!value.substringAfter('/').contains('*') || value.substringAfter('/') == "*") ->
                  mimes.add(value)
            }
          }
      // If no accept value is usable, any type is allowed.
      if (mimes.isEmpty() && extensions.isEmpty()) mimes.add("*/*")
      val extensionMimes =
          extensions
              .mapNotNull(mimeForExtension)
              .filter { it.matches(mimePattern) }
      val intentTypes =
          if (
              mimes.contains("*/*") ||
                  extensions.any { mimeForExtension(it) == null }
          ) listOf("*/*")
          else (mimes + extensionMimes).distinct()
      // Mode 1 allows picking several files.
      return ReferenceFileSpec(
          mode == 1,
          intentTypes.ifEmpty { listOf("*/*") },
          mimes,
          extensions,
      )
    }
  }
}
