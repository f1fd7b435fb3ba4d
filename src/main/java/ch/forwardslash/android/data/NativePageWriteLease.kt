/*
 * Holds one pending page write as a fixed snapshot. The request body is kept as text and the
 * multipart bytes as a private copy, so every read builds fresh objects and callers cannot change
 * the stored write.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

class NativePageWriteLease(
    val id: String, val family: String, val workspaceId: String, val actorId: String,
    val original: NativePageOriginal?, val command: String,
    request: PageRequest, val key: String?, val documentBefore: String? = null,
    multipart: PageAssetMultipart? = null,
    val ownerOnly: Boolean = false,
    val sourceCheck: (ApiResponse, Boolean) -> Boolean = { _, _ -> true },
    val affectedRead: ((ApiResponse) -> Boolean)? = null,
    val reviewLines: List<String> = emptyList(),
    val receipt: (ApiResponse) -> String?,
) {
    private val method = request.method
    private val path = request.path
    private val body = request.payload?.toString()
    private val modified = request.ifUnmodifiedSince
    private val multipartType = multipart?.contentType
    // The bytes are copied here and again on each read of multipart, so no array handed in or out
    // shares storage with the lease.
    private val multipartBytes = multipart?.bytes?.copyOf()

    val request: PageRequest
        get() = PageRequest(method, path, body?.let { JSONObject(it) }, modified)

    val multipart: PageAssetMultipart?
        get() = multipartBytes?.let {
            PageAssetMultipart(requireNotNull(multipartType), it.copyOf())
        }

    val pageId: String?
        get() = original?.id

    // This is built only from identity fields, so documentBefore, multipart bytes, reviewLines and
    // the callbacks never change it. A missing page, creation time, body or key is written as JSON
    // null.
    val fingerprint: String
        get() = pageDocumentFingerprint(JSONObject()
            .put("family", family)
            .put("workspace", workspaceId)
            .put("actor", actorId)
            .put("page", pageId ?: JSONObject.NULL)
            .put("creation", original?.createdAt ?: JSONObject.NULL)
            .put("command", command)
            .put("method", request.method)
            .put("path", request.path)
            .put("body", request.payload ?: JSONObject.NULL)
            .put("key", key ?: JSONObject.NULL)
            .put("ownerOnly", ownerOnly)
            .toString())
}
