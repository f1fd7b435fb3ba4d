/*
 * Holds a pending kind change for one row of a parsed page snapshot, with a revision counter that
 * guards every step. select advances the revision only while the lifetime check passes, the
 * caller's expected revision is current and the destination equals the conversion's type. capture
 * builds a command from the current revision under the same guards and returns null instead of
 * throwing.
 */
package ch.forwardslash.android.data

import java.util.UUID

class NativePageKindDraft(
    val source: NativePageKindSource,
    val target: NativePageSlideRow,
    destination: String,
    val lifetime: () -> Boolean,
) {
    val id = UUID.randomUUID().toString()
    val conversion = requireNotNull(nativePageKindConversion(target, destination))
    var revision: Long = 0
        private set
    constructor(
        source: NativePageKindSource,
        target: NativePageSlideRow,
        lifetime: () -> Boolean = { true },
    ) : this(
        source, target, requireNotNull(nativePageKindConversion(target)).type, lifetime,
    )
    init {
        require(source.snapshot.rows.contains(target))
        require(source.snapshot.baseline.toByteArray(Charsets.UTF_8).size <= 131_072)
    }
    val snapshot get() = source.snapshot
    /**
     * A stale expected value or a different destination returns false and leaves revision
     * unchanged; from 0, a matching call sets it to 1.
     */
    fun select(destination: String, expected: Long) =
        lifetime() && revision == expected &&
        destination == conversion.type && revision.inc()
            .also { revision = it }
            .let { true }
    fun capture(expected: Long): NativePageKindCommand? =
        kotlin.runCatching {
            require(lifetime() && revision == expected)
            NativePageKindCommand(
                UUID.randomUUID().toString(), source, target,
                conversion.type, conversion.config, id, revision, lifetime,
            )
        }.getOrNull()
}
