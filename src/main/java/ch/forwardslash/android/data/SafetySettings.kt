/*
 * Holds per-key caps and usage alongside suppression and do-not-call counts.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class SafetySettings(
    val caps: Map<String, SafetyCap>,
    val usage: Map<String, Long>,
    val suppressionCount: Long,
    val dncCount: Long,
)

/*
 * Reads safety cap settings and counts from a JSON response and checks a single cap override edit.
 * Both parsers accept a payload only when every key in SAFETY_CAPS is present with an exact whole
 * number. safetyCapChange checks typed input against a parsed baseline, and safetyCapPayload turns
 * the result into a request body. safetyCapConfirmed then parses the reply again to check that the
 * override was applied.
 */
/** Supported safety cap keys with their display labels. */
val SAFETY_CAPS = linkedMapOf(
    "dailyEmail" to "Daily email", "hourlyEmail" to "Hourly email",
    "dailySms" to "Daily SMS", "dailyDial" to "Daily calls",
)

/** Admits only whole numbers from 0 to 2^53-1, which stay exact as doubles. */
private fun safetyWhole(value: Any?): Long? =
    ((value as? Number)?.takeIf { it.toDouble() in 0.0..9007199254740991.0 && it.toDouble() == it.toLong().toDouble() })?.toLong()

fun parseSafetyCaps(body: JSONObject?): Map<String, SafetyCap>? {
    val caps = body?.optJSONObject("data")?.optJSONObject("caps") ?: return null
    // associateWith is inline, so each return null leaves parseSafetyCaps itself: one missing or
    // malformed cap discards the whole map.
    return SAFETY_CAPS.keys.associateWith { cap ->
        val row = caps.optJSONObject(cap) ?: return null
        val environment = safetyWhole(row.opt("env")) ?: return null
        val effective = safetyWhole(row.opt("effective")) ?: return null
        // The override key must exist. A JSON null means no override, while a present value that
        // is negative or fractional, such as 2.5, fails the whole parse.
        val override = if (!row.has("override")) return null
        else if (row.isNull("override")) null else safetyWhole(row.opt("override")) ?: return null
        SafetyCap(environment, override, effective)
    }
}

/** An incomplete payload yields null rather than partial settings. */
fun parseSafetySettings(body: JSONObject?): SafetySettings? {
    val data = body?.optJSONObject("data") ?: return null
    // Caps are parsed again from the same body, and counts must carry every SAFETY_CAPS key.
    val caps = parseSafetyCaps(body) ?: return null
    val counts = data.optJSONObject("counts") ?: return null
    return SafetySettings(
        caps, SAFETY_CAPS.keys.associateWith { safetyWhole(counts.opt(it)) ?: return null },
        safetyWhole(data.opt("suppressionCount")) ?: return null,
        safetyWhole(data.opt("dncCount")) ?: return null,
    )
}

/** Normalise one free-text cap edit against the baseline. The override is an
 * exact whole number. */
fun safetyCapChange(key: String, raw: String, baseline: SafetySettings): SafetyCapChange {
    val cap = baseline.caps[key] ?: throw IllegalArgumentException("Choose a supported safety cap.")
    // The range matches safetyWhole, so "12" passes while "-1", "1.5" or "abc" throw.
    val value = raw.toLongOrNull()?.takeIf { it in 0 until 9007199254740992 }
        ?: throw IllegalArgumentException("Enter a non-negative whole number.")
    // A ceiling of 0 is treated as absent; the guard engages only with a non-zero ceiling.
    if (cap.ceiling != 0L && value > cap.ceiling)
        throw IllegalArgumentException("This override cannot exceed the reported platform ceiling (${cap.ceiling}).")
    return SafetyCapChange(key, value)
}

fun safetyCapPayload(change: SafetyCapChange): JSONObject {
    // The key and range are checked again because a SafetyCapChange can be built without
    // safetyCapChange; a passing change becomes a body like {"dailyEmail": 12}.
    if (change.key !in SAFETY_CAPS
        || change.value !in 0L until 9007199254740992L
    ) throw IllegalArgumentException("Choose a valid safety cap.")
    return JSONObject().put(change.key, change.value)
}

/** True only when the response reports the requested override for the changed cap. */
fun safetyCapConfirmed(body: JSONObject?, change: SafetyCapChange): Boolean =
    parseSafetyCaps(body)?.get(change.key)?.override == change.value
