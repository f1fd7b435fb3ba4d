/*
 * Holds one API reply's status, JSON body and error details; success needs a 2xx status plus a
 * body whose ok is true.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class ApiResponse(
    val status: Int,
    val body: JSONObject?,
    val errorCode: String? = null,
    val message: String? = null,
    val retryAfterSeconds: Long? = null,
    val rawText: String? = null
) {
    val isSuccess: Boolean
        get() = status in 200..299 && body?.optBoolean("ok", false) == true
}
