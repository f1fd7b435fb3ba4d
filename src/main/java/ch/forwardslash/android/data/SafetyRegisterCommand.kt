package ch.forwardslash.android.data

import org.json.JSONObject

/**
 * A safety-register command: its [action], target [address], optional [payload] and [key].
 */
data class SafetyRegisterCommand(val action: String, val address: String, val payload: JSONObject?, val key: String)
