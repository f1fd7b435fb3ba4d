/*
 * Repeats cut from NativeContactPrivacy.kt: the build uses the standalone declarations these repeat.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

data class NativePrivacyReadNeed(
    val command: NativePrivacyCommand,
    val receipt: NativePrivacyReceipt?,
)

data class NativePrivacyReview(
    val generation: Long,
    val access: Long,
    val need: NativePrivacyReadNeed,
)
