/*
 * Holds the portal origins and two pure launch decisions. safeNextPath vets a server-supplied
 * redirect path. hostedStartupNavigation picks the first screen by combining a policy's app-link
 * helpers with the pending, linked and restored paths.
 */
package ch.forwardslash.android.auth

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

const val GOOGLE_SIGN_IN_IN_APP = false

/// Origins of the hosted portal.
val HOSTED_ORIGINS: Set<String> = setOf("https://dev.portal.example", "https://portal.example")

/// A portal `next` that is safe to navigate to, or null. Only a single-slash,
/// host-free path is accepted; anything else (absolute URL, protocol-relative,
/// authority-shaped) would navigate off the portal host, so it is refused here.
fun safeNextPath(next: String?): String? {
    if (next.isNullOrEmpty() || next[0] != '/') return null
    // `//host` and `/\host` are authority-shaped; `\` is how some parsers
    // normalise it into a scheme-relative host.
    if (next.length > 1 && (next[1] == '/' || next[1] == '\\')) return null
    // Spaces, control characters, DEL and any backslash anywhere are refused, so "/a b" gives
    // null.
    if (next.any { it.code <= 0x20 || it.code == 0x7F || it == '\\' }) return null
    // A bare "/" and anything over 2048 characters give null, while "/dashboard" comes back
    // unchanged.
    return if (next.length <= 2048 && next != "/") next else null
}

/// Where to go at launch: an app link that is not a chat path opens as it is;
/// otherwise start from the pending or linked business path, or the restored one.
fun hostedStartupNavigation(
    policy: HostedWebPolicy,
    initialLink: String?,
    pendingBusiness: String?,
    restoredPath: String?,
): HostedStartupNavigation {
    // The pending path is prefixed with the policy origin before the chat-path check. If it is
    // absent, or that check yields null, the initial link is tried instead.
    val businessPath = pendingBusiness?.let { policy.chatAppLinkPath(policy.origin + it) }
        ?: policy.chatAppLinkPath(initialLink)
    // Account is chosen only for an app link that has no chat path; chat links go on to Fresh with
    // their business path.
    val accountUrl = policy.appLinkUrl(initialLink)?.takeIf { policy.chatAppLinkPath(it) == null }
    if (accountUrl != null) {
        return HostedStartupNavigation.Account(accountUrl, businessPath)
    }
    // The restored path is used only when no business path was found.
    return HostedStartupNavigation.Fresh(policy.startUrl(businessPath ?: restoredPath), businessPath)
}

class HostedWebPolicy(val origin: String) {

    enum class Destination {
        HOSTED, SIGNED_OUT, PROVIDER, GOOGLE_UNAVAILABLE,
        SIGNED_DOWNLOAD,
        EXTERNAL, DIALER, MAIL, SMS, BLOCKED
    }

    enum class DownloadRoute {
        PAGE, STORAGE, DENIED
    }

    private companion object {
        const val MAX_DATA_URL = 4 * 1024 * 1024
        private val DEFAULT_PORTS = setOf(-1, 443)
        private const val STORAGE_SUFFIX = ".blob.vercel-storage.com"
        private val WEBSITE_CONTINUATIONS = setOf(
            "ticket", "mfaChallenge", "intent", "social", "enrol"
        )

        private val ROUTED_LOCALES = setOf(
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        )
        private val PUBLIC_EXACT = setOf(
            "/", "/landing", "/welcome", "/login", "/signin", "/register", "/signup",
            "/forgot-password", "/pricing", "/checkout", "/browser", "/apps/browser", "/apps", "/pair", "/features",
            "/for", "/compare", "/security", "/trust", "/status", "/terms", "/privacy",
            "/lists", "/help", "/developers", "", "/webinars", ""
        )

        private val PUBLIC_PREFIXES = listOf(
            "/entry/", "/checkout/", "/offer/", "/apps/", "/feature/", "/features/", "/for/",
            "/legal/", "/help/", "/trust/", "/verify/", "/reset/", "/invitation/",
            "/connect/approve/",
            "/billing/transfer/", "/compliance/assessment/", "/book/", "/schedule/", "",
            "", "", "/dialer/guest/", "", "/webinars/", "/share/",
            "/.well-known/", "/_next/"
        )

        fun isPublicPage(path: String): Boolean {
            if (path in PUBLIC_EXACT) return true
            if (PUBLIC_PREFIXES.any { path == it.dropLast(1) || path.startsWith(it) }) return true
            return path == "/icon.svg" || path == "/favicon.ico"
        }

        fun safeMethod(method: String): Boolean =
            method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)

        fun segments(rawPath: String?): List<String> =
            rawPath.orEmpty().split('/').filter { it.isNotEmpty() }

        fun queryParameters(rawQuery: String?): Map<String, String> {
            val values = LinkedHashMap<String, String>()
            for (part in rawQuery.orEmpty().split('&')) {
                if (part.isEmpty()) continue
                val key = decode(part.substringBefore('=')) ?: continue
                val item = decode(part.substringAfter('=', "")) ?: continue
                // The first occurrence of a key wins.
                values.putIfAbsent(key, item)
            }
            return values
        }

        fun decode(value: String): String? = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrNull()
    }

    init {
        require(origin in HOSTED_ORIGINS) { "Hosted mode is fixed to the Dev or Live website" }
    }

    val host: String = URI(origin).host

    fun mainFrameDestination(
        url: String,
        method: String,
        activeProvider: HostedProvider?,
        website: Boolean
    ): Destination {
        if (!safeMethod(method)) {
            return if (
                isAppleFormPostCallback(url, method, activeProvider)
            ) {
                Destination.HOSTED
            } else if (
                activeProvider != null &&
                providerFormPost(url, method, setOf(activeProvider))
            ) {
                Destination.PROVIDER
            } else {
                Destination.BLOCKED
            }
        }
        return when (val target = parse(url)) {
            is Target.SameOrigin -> sameOriginDestination(target.uri, website)
            is Target.Foreign -> foreignDestination(
                url = url,
                uri = target.uri,
                popup = false,
                activeProvider = activeProvider
            )
            is Target.Handler -> target.destination
            Target.Blank, Target.Invalid -> Destination.BLOCKED
        }
    }

    fun popupDestination(url: String, method: String): Destination {
        if (!safeMethod(method)) {
            return if (providerFormPost(url, method, HostedProvider.offered.toSet())) {
                Destination.PROVIDER
            } else {
                Destination.BLOCKED
            }
        }
        return when (val target = parse(url)) {
            Target.Blank -> Destination.HOSTED
            is Target.SameOrigin -> if (providerStart(url) == HostedProvider.GOOGLE) {
                Destination.GOOGLE_UNAVAILABLE
            } else {
                Destination.HOSTED
            }
            is Target.Foreign -> foreignDestination(
                url = url,
                uri = target.uri,
                popup = true,
                activeProvider = null
            )
            is Target.Handler -> target.destination
            Target.Invalid -> Destination.BLOCKED
        }
    }

    fun isSameOrigin(url: String?): Boolean = url != null && parse(url) is Target.SameOrigin

    fun isOrigin(value: String?): Boolean = value?.trimEnd('/') == origin

    fun providerStart(url: String): HostedProvider? {
        val target = parse(url) as? Target.SameOrigin ?: return null
        val parts = segments(target.uri.rawPath)
        if (
            parts.size == 5 &&
            parts.take(3) == listOf("api", "auth", "social") &&
            parts[4] == "start"
        ) {
            return HostedProvider.fromId(parts[3])
        }
        return null
    }

    fun isProviderPath(url: String): Boolean {
        val target = parse(url) as? Target.SameOrigin ?: return false
        return segments(target.uri.rawPath).take(3) == listOf(
            "api", "auth", "social"
        )
    }

    fun providerStartUrl(provider: HostedProvider, returnTo: String?): String {
        val encoded = provider.id
        val path = businessReturnPath(returnTo)
        return "$origin/api/auth/social/$encoded/start?returnTo=${
            URLEncoder.encode(path ?: "/", "UTF-8")
        }"
    }

    fun isSignedOutRoute(url: String?): Boolean {
        val target = url?.let { parse(it) } as? Target.SameOrigin ?: return false
        return signInPath(target.uri.rawPath)
    }

    fun isPlainSignedOutRoute(url: String?): Boolean {
        val target = url?.let { parse(it) } as? Target.SameOrigin ?: return false
        if (!signInPath(target.uri.rawPath)) return false
        val query = queryParameters(target.uri.rawQuery)
        // A sign-in that continues into an invitation is not a plain signed-out route.
        if (query["redirectTo"]?.let { invitationAppLinkUrl(origin + it) } != null) return false
        return query.keys.none { it in WEBSITE_CONTINUATIONS }
    }

    fun signedOutReturnPath(url: String?): String? {
        val target = url?.let { parse(it) } as? Target.SameOrigin ?: return null
        val query = queryParameters(target.uri.rawQuery)
        return businessReturnPath(query["next"] ?: query["redirectTo"])
    }

    fun afterSignInUrl(redirectTo: String?, destination: String?): String {
        val path = businessReturnPath(redirectTo)
            ?: businessReturnPath(destination)
            ?: "/"
        return "$origin$path"
    }

    fun signInContextUrl(redirectTo: String?): String {
        val path = businessReturnPath(redirectTo)
            ?.let { "?redirectTo=${URLEncoder.encode(it, "UTF-8")}" }
            .orEmpty()
        return "$origin/signin$path"
    }

    fun enrolmentUrl(challenge: String, redirectTo: String?): String {
        require(
            challenge.isNotEmpty() &&
                challenge.length <= 2048 &&
                challenge.all { !it.isISOControl() }
        )
        val encoded = URLEncoder.encode(challenge, "UTF-8")
        val path = businessReturnPath(redirectTo)
            ?.let { "&redirectTo=${URLEncoder.encode(it, "UTF-8")}" }
            .orEmpty()
        return "$origin/signin?mfaChallenge=$encoded&enrol=1$path"
    }

    fun startUrl(restoredPath: String?): String {
        val path = businessReturnPath(restoredPath)
            ?.takeIf { requiresSession("$origin$it") }
            ?: "/overview"
        return "$origin$path"
    }

    fun restorablePath(url: String?): String? {
        val target = url?.let { parse(it) } as? Target.SameOrigin ?: return null
        val path = (target.uri.rawPath ?: "/") +
            target.uri.rawQuery?.let { "?$it" }.orEmpty()
        return businessReturnPath(path)
            ?.takeIf { it.length <= 2048 && requiresSession(url) }
    }

    private fun businessReturnPath(path: String?): String? =
        safeNextPath(path)?.takeIf { !privateAccountState(it) }

    private fun invitationPathFamily(path: String): Boolean = privatePathFamily(path) {
        it.firstOrNull() == "invitation"
    }

    private fun emailChangePathFamily(path: String): Boolean = privatePathFamily(path) {
        emailChangeParts(it)
    }

    private fun privateAccountPathFamily(path: String): Boolean = privatePathFamily(path) { parts ->
        parts.firstOrNull() in setOf(
            "signin", "login", "register", "signup", "verify", "reset",
            "forgot-password", "reset-password", "auth", "invitation"
        ) || (parts.take(2) == listOf("api", "auth"))
    }

    private fun privateAccountState(path: String): Boolean =
        privateAccountPathFamily(path) || privateProofQuery(path)

    private fun privateProofQuery(path: String): Boolean {
        if (path.length > 4096) return true
        val query = path.substringBefore('#').takeIf { it.contains('?') }?.substringAfter('?')
            ?: return false
        parts@ for (part in query.split('&')) {
            var candidate = part.substringBefore('=')
            // Keys are decoded repeatedly; one that never settles counts as private.
            for (attempt in 0 until 8) {
                if (candidate.any { it.isISOControl() }) return true
                val decoded = decodePrivatePart(candidate) ?: return true
                if (decoded == candidate) {
                    if (candidate.lowercase() in setOf("token", "mfachallenge")) return true
                    continue@parts
                }
                candidate = decoded
            }
            return true
        }
        return false
    }

    private fun decodePrivatePart(value: String): String? = runCatching {
        value.replace("".toRegex()) { match ->
            val bytes = ByteArray(match.value.length / 3) { index ->
                match.value.substring(index * 3 + 1, index * 3 + 3).toInt(16).toByte()
            }
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
        }
        URLDecoder.decode(value, "UTF-8")
    }.getOrNull()

    private fun emailChangeParts(parts: List<String>): Boolean =
        parts.take(4) == listOf("api", "auth", "email", "confirm")

    private fun privatePathFamily(path: String, matches: (List<String>) -> Boolean): Boolean {
        // Overlong paths are treated as private.
        if (path.length > 4096) return true
        var current = path.substringBefore('?').substringBefore('#')
        repeat(8) {
            if (current.any { it.isISOControl() }) return true
            val segments = mutableListOf<String>()
            for (part in current.replace('\\', '/').split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex)
                    else -> segments += part.lowercase()
                }
                if (familyMatches(matches, segments)) return true
            }
            val decoded = decodePrivatePart(current) ?: return true
            if (decoded == current) return false
            current = decoded
        }
        return true
    }

    private fun familyMatches(
        matches: (List<String>) -> Boolean,
        segments: List<String>
    ): Boolean {
        if (matches(segments)) return true
        return segments.size >= 2 &&
            ROUTED_LOCALES.any { it.equals(segments[0], ignoreCase = true) } &&
            matches(segments.drop(1))
    }

    fun requiresSession(url: String?): Boolean {
        val target = url?.let { parse(it) } as? Target.SameOrigin ?: return false
        val rawPath = target.uri.rawPath.orEmpty().ifEmpty { "/" } +
            target.uri.rawQuery?.let { "?$it" }.orEmpty()
        if (privateAccountState(rawPath)) return false
        var path = target.uri.rawPath.orEmpty().ifEmpty { "/" }
        val parts = segments(path)
        if (parts.isNotEmpty() && parts[0] in ROUTED_LOCALES) {
            path = "/" + parts.drop(1).joinToString("/")
        }
        return path != "/api" && !path.startsWith("/api/") && !isPublicPage(path)
    }

    fun downloadRoute(url: String): DownloadRoute {
        if (url.startsWith("blob:")) {
            return if (blobOrigin(url) == origin) DownloadRoute.PAGE else DownloadRoute.DENIED
        }
        if (url.startsWith("data:")) {
            return if (url.length <= MAX_DATA_URL) DownloadRoute.PAGE else DownloadRoute.DENIED
        }
        if (isSignedStorageDownload(url)) return DownloadRoute.STORAGE
        return if (parse(url) is Target.SameOrigin) DownloadRoute.PAGE else DownloadRoute.DENIED
    }

    fun isSignedStorageDownload(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            DEFAULT_PORTS.contains(uri.port) &&
            host.endsWith(STORAGE_SUFFIX) &&
            host.length > STORAGE_SUFFIX.length &&
            !host.removeSuffix(STORAGE_SUFFIX).contains('/') &&
            !uri.rawPath.isNullOrEmpty() &&
            uri.rawPath != "/" &&
            !uri.rawQuery.isNullOrEmpty()
    }

    fun chatAppLinkPath(value: String?): String? {
        if (value == null || value.length > 4096) return null
        val target = parse(value) as? Target.SameOrigin ?: return null
        if (target.uri.rawFragment != null) return null
        val path = target.uri.rawPath ?: return null
        val query = target.uri.rawQuery
        if (path == "/settings/integrations") return path.takeIf { query == null }
        if (path != "/chat") return null
        if (query == null) return path
        val parts = query.split('&')
        if (parts.size !in 1..2) return null
        val values = mutableMapOf<String, String>()
        for (part in parts) {
            if (!part.contains('=')) return null
            val key = decode(part.substringBefore('=')) ?: return null
            val item = decode(part.substringAfter('=')) ?: return null
            if (values.containsKey(key)) return null
            if (key == "") {
                if (!"".toRegex().matches(item)) return null
            } else if (key == "compose" && item == "1") {
                // Accepted.
            } else {
                return null
            }
            values[key] = item
        }
        return "$path?${values.entries.joinToString("&") { "${it.key}=${it.value}" }}"
    }

    fun invitationAppLinkUrl(value: String?): String? {
        if (value == null || value.length > 4096) return null
        val target = parse(value) as? Target.SameOrigin ?: return null
        if (target.uri.rawQuery != null || target.uri.rawFragment != null) return null
        val path = target.uri.rawPath ?: return null
        if (!"""/invitation/[A-Za-z0-9_-]{43}""".toRegex().matches(path)) return null
        return "$origin$path"
    }

    fun emailChangeAppLinkUrl(value: String?): String? {
        if (value == null || value.length > 4096) return null
        val target = parse(value) as? Target.SameOrigin ?: return null
        if (target.uri.rawPath != "/api/auth/email/confirm" || target.uri.rawFragment != null) return null
        val query = target.uri.rawQuery ?: return null
        if (!query.startsWith("token=")) return null
        val token = query.removePrefix("token=")
        if (
            token.length != 43 ||
            !token.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' } ||
            token.last() !in ""
        ) return null
        return "$origin/api/auth/email/confirm?token=$token"
    }

    fun isInvitationFamilyUrl(value: String?): Boolean = privateFamilyUrl(value) { invitationPathFamily(it) }

    fun isEmailChangeFamilyUrl(value: String?): Boolean = privateFamilyUrl(value) { emailChangePathFamily(it) }

    fun isCredentialFamilyUrl(value: String?): Boolean = privateFamilyUrl(value) { privateAccountState(it) }

    private fun privateFamilyUrl(value: String?, family: (String) -> Boolean): Boolean {
        if (value == null) return false
        val canonicalPrefix = canonicalOriginPrefixLength(value)
        if (value.length > 4096) return canonicalPrefix != null
        val target = parse(value)
        if (target is Target.SameOrigin) {
            val path = target.uri.rawPath ?: return false
            return family(path + target.uri.rawQuery?.let { "?$it" }.orEmpty())
        }
        // An unparseable value that starts with the hosted origin is still checked against the family.
        if (target == Target.Invalid && canonicalPrefix != null) {
            return family(value.substring(canonicalPrefix))
        }
        return false
    }

    private fun canonicalOriginPrefixLength(value: String): Int? =
        listOf(origin, "$origin:443").firstOrNull { candidate ->
            value.regionMatches(0, candidate, 0, candidate.length, ignoreCase = true) &&
                (value.length == candidate.length ||
                    (value.length > candidate.length && value[candidate.length] in "/?#"))
        }?.length

    fun appLinkUrl(value: String?): String? {
        if (value == null || value.length > 4096) return null
        invitationAppLinkUrl(value)?.let { return it }
        emailChangeAppLinkUrl(value)?.let { return it }
        chatAppLinkPath(value)?.let { return "$origin$it" }
        val target = parse(value) as? Target.SameOrigin ?: return null
        val path = target.uri.rawPath ?: return null
        if (path.contains("/..") || path.contains("/./")) return null
        val lower = path.lowercase()
        if (
            lower.contains("") || lower.contains("") || lower.contains("")
        ) return null
        if (
            path != "/open" &&
            !path.startsWith("/open/") &&
            !path.startsWith("/verify/") &&
            !path.startsWith("/reset/") &&
            path != "/api/auth/verify"
        ) {
            return null
        }
        return "$origin$path${target.uri.rawQuery?.let { "?$it" }.orEmpty()}"
    }

    fun microphoneAllowed(
        topUrl: String?,
        requestingOrigin: String,
        resources: List<String>
    ): Boolean = referenceMicrophoneRequest(
        origin,
        topUrl,
        requestingOrigin,
        resources
    )

    private fun sameOriginDestination(uri: URI, website: Boolean): Destination {
        val url = uri.toString()
        return if (providerStart(url) == HostedProvider.GOOGLE) {
            Destination.GOOGLE_UNAVAILABLE
        } else if (website && isPlainSignedOutRoute(uri.toString())) {
            Destination.SIGNED_OUT
        } else {
            Destination.HOSTED
        }
    }

    private fun foreignDestination(
        url: String,
        uri: URI,
        popup: Boolean,
        activeProvider: HostedProvider?
    ): Destination {
        val candidateHost = uri.host.lowercase()
        // Signed storage downloads are classified before any provider host.
        if (isSignedStorageDownload(url)) return Destination.SIGNED_DOWNLOAD
        if (candidateHost in HostedProvider.GOOGLE.hosts) return Destination.GOOGLE_UNAVAILABLE
        val secure = uri.scheme.equals("https", ignoreCase=true) && DEFAULT_PORTS.contains(uri.port)
        if (secure && popup && HostedProvider.offered.any { it.hosts.contains(candidateHost) }) {
            return Destination.PROVIDER
        }
        if (secure && !popup && activeProvider?.hosts?.contains(candidateHost) == true) {
            return Destination.PROVIDER
        }
        return Destination.EXTERNAL
    }

    private fun providerFormPost(
        url: String,
        method: String,
        providers: Set<HostedProvider>
    ): Boolean {
        if (method != "POST") return false
        val uri = (parse(url) as? Target.Foreign)?.uri ?: return false
        if (!uri.scheme.equals("https", ignoreCase=true) || !DEFAULT_PORTS.contains(uri.port)) {
            return false
        }
        val candidateHost = uri.host.lowercase()
        return providers.any { it in HostedProvider.offered && it.hosts.contains(candidateHost) }
    }

    private fun isAppleFormPostCallback(
        url: String,
        method: String,
        activeProvider: HostedProvider?
    ): Boolean {
        if (method != "POST" || activeProvider != HostedProvider.APPLE) return false
        val target = parse(url) as? Target.SameOrigin ?: return false
        return target.uri.rawPath == "/api/auth/social/apple/callback" &&
            target.uri.rawQuery == null
    }

    private fun parse(value: String): Target {
        if (value == "about:blank") return Target.Blank
        val uri = runCatching { URI(value) }.getOrNull() ?: return Target.Invalid
        return when (val scheme = uri.scheme?.lowercase()) {
            "http", "https" -> {
                if (
                    uri.rawUserInfo != null ||
                    uri.host == null
                ) return Target.Invalid
                when {
                    uri.host.equals(host, ignoreCase=true) -> {
                        if (scheme == "https" && DEFAULT_PORTS.contains(uri.port)) {
                            Target.SameOrigin(uri)
                        } else {
                            Target.Invalid
                        }
                    }

                    else -> Target.Foreign(uri)
                }
            }
            "mailto" -> handler(value, uri, Destination.MAIL)
            "tel" -> handler(value, uri, Destination.DIALER)
            "sms", "smsto" -> handler(value, uri, Destination.SMS)
            else -> Target.Invalid
        }
    }

    private fun handler(value: String, uri: URI, destination: Destination): Target {
        val scheme = uri.rawSchemeSpecificPart
        return if (scheme.isNullOrEmpty() || value.length > 2048 || value.any { it.isISOControl() }) {
            Target.Invalid
        } else {
            Target.Handler(destination)
        }
    }

    private fun blobOrigin(url: String): String? {
        val uri = runCatching { URI(url.removePrefix("blob:")) }.getOrNull() ?: return null
        if (
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host == null ||
            uri.rawUserInfo != null ||
            !DEFAULT_PORTS.contains(uri.port)
        ) return null
        return "https://${uri.host.lowercase()}"
    }

    private fun signInPath(rawPath: String?): Boolean {
        val parts = segments(rawPath)
        val protected = when {
            parts.size == 1 -> parts[0]
            parts.size == 2 && parts[0] in ROUTED_LOCALES -> parts[1]
            else -> return false
        }
        return protected == "signin" || protected == "login"
    }

    private sealed interface Target {
        data object Blank : Target
        data object Invalid : Target
        data class Handler(val destination: Destination) : Target
        data class SameOrigin(val uri: URI) : Target
        data class Foreign(val uri: URI) : Target
    }
}
