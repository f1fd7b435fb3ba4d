package ch.forwardslash.android.auth

interface HostedMfaCancel {
    fun cancel()
}
