/*
 * Maps each provider id to a display label and its sign-in hosts. fromId looks a provider up by
 * id, and offered is the fixed list that is shown, which leaves Google out.
 */
package ch.forwardslash.android.auth

/// The social-login providers the bridge knows, with the hosts each one signs in on.
enum class HostedProvider(val id: String, val label: String, val hosts: Set<String>) {
    APPLE("apple", "Apple", setOf("appleid.apple.com")),
    MICROSOFT(
        "microsoft", "Microsoft",
        setOf("login.microsoftonline.com", "login.microsoft.com", "login.live.com", "account.live.com"),
    ),
    LINKEDIN("linkedin", "LinkedIn", setOf("www.linkedin.com", "linkedin.com")),
    GOOGLE("google", "Google", setOf("accounts.google.com")),
    ;

    companion object {
        /**
         * A null or unknown id matches no entry, so it yields null.
         */
        fun fromId(id: String?): HostedProvider? = entries.firstOrNull { it.id == id }

        /// Every provider except Google.
        val offered: List<HostedProvider>
            get() = listOf(APPLE, MICROSOFT, LINKEDIN)
    }
}
