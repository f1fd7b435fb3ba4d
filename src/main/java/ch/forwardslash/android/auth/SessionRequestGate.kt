/*
 * Tracks a generation counter and an optional active transition, all under the instance lock.
 * begin stamps each scope with the current generation. An identity change bumps the generation and
 * blocks ordinary begins until its own finish releases it. invalidate bumps the generation and
 * lifts any block, and applyIfCurrent runs actions only for scopes still matching.
 */
package ch.forwardslash.android.auth

/**
 * Thread-safe gate around identity replacement and request completion. Ordinary
 * requests are blocked while an identity change is active, and results are applied
 * only while their request still belongs to the current generation.
 */
class SessionRequestGate {
    private var generation = 0L
    private var transition: Long? = null

    /** Starts an identity transition or one current request. Null blocks the request. */
    @Synchronized
    fun begin(identityChange: Boolean): SessionRequestScope? {
        if (identityChange) {
            generation += 1
            // A newer identity change overwrites this value, so only the newest transition's
            // finish clears the block.
            transition = generation
        } else if (transition != null) {
            return null
        }
        return SessionRequestScope(generation)
    }

    /** Applies [action] only if the request still belongs to the current identity. */
    @Synchronized
    fun applyIfCurrent(
        scope: SessionRequestScope,
        action: () -> Unit,
    ): Boolean =
        if (scope.generation == generation) {
            action()
            true
        } else {
            false
        }

    /** Finishes a request and releases its transition if it is still current. */
    @Synchronized
    fun finish(scope: SessionRequestScope) {
        if (scope.generation == generation && transition == scope.generation) {
            transition = null
        }
    }

    /** Invalidates all current scopes and clears any active transition. */
    @Synchronized
    fun invalidate(): SessionRequestScope {
        generation += 1
        transition = null
        return SessionRequestScope(generation)
    }
}
