package ch.forwardslash.android.data

// Only these settings commands may be sent again after an uncertain outcome.
fun settingsCommandCanReplay(family: String, action: String): Boolean = when (family) {
    "email" -> action in setOf("set_blackout", "set_signature", "rotate_bcc")
    "register" -> action in setOf("remove_suppression", "add_dnc")
    else -> false
}

// A held mutation may be released once the user has reviewed exactly it, the data was freshly read and nothing is running.
fun <T> canReleaseSettingsMutationHold(held: T?, reviewed: T?, freshRead: Boolean, busy: Boolean): Boolean =
    held != null && held == reviewed && freshRead && !busy
