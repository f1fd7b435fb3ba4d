/*
 * Repeats cut from NativeContactChannels.kt: the build uses the standalone declarations these repeat.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * `value` is the stored email or normalized phone. `input` is set only for phones and holds the
 * raw text the phone was entered as.
 */
data class NativeContactChannel(
  val id: String,
  val value: String,
  val input: String?,
  val type: String?,
  val primary: Boolean,
  val status: String?,
)

/**
 * Holds the form state as typed: `value` and `type` are untrimmed here and are trimmed during
 * capture. `targetId` must be null for "add" and must name an existing entry for every other
 * action.
 */
data class NativeContactChannelEditor(
  val source: NativeContactChannelSnapshot,
  val kind: String,
  val action: String,
  val targetId: String?,
  val value: String,
  val type: String,
  val replacementId: String?,
)

/**
 * Compared by data-class equality in currentNativeContactChannelReview, so every field, including
 * the counters, must match.
 */
data class NativeContactChannelReview(val source: NativeContactChannelSnapshot, val request: PageRequest, val command: NativeContactChannelCommand, val receipt: NativeContactChannelReceipt, val generation: Long, val access: Long)

/**
 * `payload` is a JSON object kept as a string. `attempt` is drawn once at construction, and `copy`
 * keeps the same attempt.
 */
data class NativeContactChannelCommand(
  val source: NativeContactChannelSnapshot,
  val kind: String,
  val action: String,
  val targetId: String?,
  val replacementId: String?,
  val payload: String?,
  val attempt: String = attemptId(),
)
