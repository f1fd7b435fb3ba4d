/*
 * Lets one operation at a time own each origin and holds queued navigation until that origin is
 * free. A caller claims an origin with begin and releases it with finish; auth URLs and business
 * paths queued meanwhile, and any startup action from startHost, are replayed by navigate on
 * release, or at once when startHost finds the origin idle. Every public method synchronizes on
 * the gate, so callbacks run while its lock is held.
 */
package ch.forwardslash.android.auth

class HostedMfaAdoptionGate {
    private class Navigation(
        val owner: Any,
        val business: (String) -> Unit,
        val auth: (String) -> Unit,
    )

    private class Startup(
        val owner: Any,
        val open: () -> Unit,
    )

    /**
     * Origins currently claimed by begin, with their owner compared by identity.
     */
    private val owners = mutableMapOf<String, Any>()
    private val navigation = mutableMapOf<String, Navigation>()
    private val startups = mutableMapOf<String, Startup>()
    /**
     * Only the latest queued auth URL per origin is kept; a later queueAuth replaces it.
     */
    private val pendingAuth = mutableMapOf<String, String>()
    private val pendingBusiness = mutableMapOf<String, String>()

    @Synchronized
    fun registerNavigation(
        origin: String,
        owner: Any,
        business: (String) -> Unit,
        auth: (String) -> Unit,
    ) {
        navigation[origin] = Navigation(owner, business, auth)
    }

    @Synchronized
    fun unregisterNavigation(origin: String, owner: Any) {
        // Only entries owned by the same owner object are removed, so a stale owner cannot drop a
        // newer registration.
        if (navigation[origin]?.owner === owner) navigation.remove(origin)
        if (startups[origin]?.owner === owner) startups.remove(origin)
    }

    @Synchronized
    fun queueAuth(origin: String, url: String): Boolean {
        if (origin !in HOSTED_ORIGINS) return false
        val policy = HostedWebPolicy(origin)
        // Accepts only URLs the policy maps to themselves as app links and that are not chat app
        // links.
        if (policy.appLinkUrl(url) != url || policy.chatAppLinkPath(url) != null) return false
        pendingAuth[origin] = url
        return true
    }

    @Synchronized
    fun queueBusiness(origin: String, path: String): Boolean {
        // Accepts a path only when the policy extracts exactly that path from origin plus path.
        if (origin !in HOSTED_ORIGINS ||
            HostedWebPolicy(origin).chatAppLinkPath("$origin$path") != path
        ) return false
        pendingBusiness[origin] = path
        return true
    }

    @Synchronized
    fun startHost(origin: String, owner: Any, open: () -> Unit) {
        // Ignored unless the caller is the registered navigation owner.
        if (navigation[origin]?.owner !== owner) return
        startups[origin] = Startup(owner, open)
        // When no operation holds the origin, navigation runs immediately with a no-op callback.
        if (!busy(origin)) navigate(origin) {}
    }

    @Synchronized
    fun busy(origin: String): Boolean = owners.containsKey(origin)

    @Synchronized
    fun begin(origin: String, owner: Any): Boolean {
        if (busy(origin)) return false
        owners[origin] = owner
        return true
    }

    @Synchronized
    fun finish(origin: String, owner: Any, beforeNavigation: (Boolean) -> Unit = {}) {
        // Only the owner that called begin can release the origin; other callers are ignored.
        if (owners[origin] !== owner) return
        owners.remove(origin)
        navigate(origin, beforeNavigation)
    }

    private fun navigate(origin: String, beforeNavigation: (Boolean) -> Unit) {
        val nav = navigation[origin]
        val auth = pendingAuth[origin]
        // The startup is consumed either way, so a pending auth URL wins and the startup action is
        // dropped.
        var startup = startups.remove(origin)
        // A startup only counts when it belongs to the currently registered navigation owner.
        if (startup?.owner !== nav?.owner) startup = null
        if (nav != null) {
            pendingBusiness.remove(origin)?.let { path ->
                if (runCatching { nav.business(path) }.isFailure) {
                    runCatching { beforeNavigation(true) }
                    return
                }
            }
        }
        // beforeNavigation learns whether an auth or startup navigation follows; if it throws,
        // nothing further runs.
        if (runCatching { beforeNavigation(auth != null || startup != null) }.isFailure) return
        // Without a registered navigation the auth URL stays queued for a later release.
        if (auth != null && nav != null) {
            pendingAuth.remove(origin)
            runCatching { nav.auth(auth) }
        } else if (auth == null && startup != null) {
            runCatching { startup.open() }
        }
    }
}
