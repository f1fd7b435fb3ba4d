/*
 * Pure predicates that decide whether a web reference, a content URI, a content provider or a
 * WebView permission request may be acted on, with no shared state between them. Each one parses
 * its input with java.net.URI and returns false when parsing fails. referenceMicrophoneRequest
 * builds on referenceSameOrigin, checking both the top page and the requesting origin.
 */
package ch.forwardslash.android.auth

import java.net.URI
import java.util.Locale

// Only HTTPS on the default port, without user info, on the same host as the origin.
fun referenceSameOrigin(value: String?, origin: String): Boolean {
    val url = value?.let { runCatching { URI(it) }.getOrNull() } ?: return false
    return url.scheme.equals("https", true) && url.rawUserInfo == null &&
        setOf(-1, 443).contains(url.port) && url.host.equals(URI(origin).host, true)
}

// A plain content URI whose authority does not belong to this app's own providers.
fun referenceReadableContentUri(value: String, packageName: String): Boolean {
    val url = runCatching { URI(value) }.getOrNull() ?: return false
    val authority = url.rawAuthority?.lowercase(Locale.ROOT) ?: return false
    // The raw authority would include any user info or port, so '@' or ':' already fails this
    // character check.
    if (!Regex("^[a-z0-9_.-]+$").matches(authority)) return false
    val app = packageName.lowercase(Locale.ROOT)
    // For package "com.app", the authorities "com.app" and "com.app.files" are rejected, but
    // "com.appx" is accepted.
    return url.scheme.equals("content", true) && url.rawUserInfo == null && url.port == -1 &&
        url.fragment == null && authority != app && !authority.startsWith("$app.")
}

/**
 * A null package or uid counts as unknown and fails; package and uid must both differ from the
 * app's.
 */
fun referenceExternalProvider(
    providerPackage: String?,
    providerUid: Int?,
    appPackage: String,
    appUid: Int
) = providerPackage != null && providerUid != null && providerPackage != appPackage && providerUid != appUid

// Grants only audio capture, requested by the origin's own root page.
fun referenceMicrophoneRequest(
    origin: String,
    top: String?,
    requestingOrigin: String,
    resources: List<String>
): Boolean {
    val url = runCatching { URI(requestingOrigin) }.getOrNull() ?: return false
    // Uses list equality, so adding VIDEO_CAPTURE or repeating AUDIO_CAPTURE fails.
    return referenceSameOrigin(top, origin) && referenceSameOrigin(requestingOrigin, origin) &&
        url.path in listOf("", "/") && url.query == null && url.fragment == null &&
        resources == listOf(REFERENCE_AUDIO_CAPTURE)
}

const val REFERENCE_AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE"
