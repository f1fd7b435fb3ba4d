/*
 * Builds a page source only when a response parses the same way twice. The response is parsed once
 * from its exact raw object and once as given. The result is kept only if actor, original and
 * baseline agree. Any failure inside runCatching, including a missing raw object or raw text,
 * yields null rather than an exception.
 */
package ch.forwardslash.android.data

class NativePageKindSource private constructor(
    val snapshot: NativePageSlideSnapshot,
    private val originalText: String,
) {
    /**
     * A null snapshot never matches; other snapshot fields are not compared.
     */
    fun matches(actual: NativePageSlideSnapshot?) = actual != null &&
        actual.actorId == snapshot.actorId &&
        actual.original == snapshot.original &&
        actual.baseline == snapshot.baseline
    companion object {
        fun parse(
            response: ApiResponse,
            workspaceId: String,
            pageId: String,
            actorId: String,
        ): NativePageKindSource? = runCatching {
            val exact = requireNotNull(nativePageKindRawObject(response))
            val snapshot = requireNotNull(
                parseNativePageSlideSnapshot(
                    response.copy(body = exact),
                    workspaceId,
                    pageId,
                    actorId,
                ),
            )
            val exactResult = requireNotNull(
                parseNativePageSlideSnapshot(response, workspaceId, pageId, actorId),
            )
            NativePageKindSource(
                snapshot,
                requireNotNull(response.rawText),
            ).also { require(it.matches(exactResult)) }
        }.getOrNull()
    }
}
