/*
 * Describes one request by method, path, an optional JSON payload and an ifUnmodifiedSince string
 * that defaults to null.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class PageRequest(val method: String, val path: String, val payload: JSONObject?, val ifUnmodifiedSince: String? = null)
