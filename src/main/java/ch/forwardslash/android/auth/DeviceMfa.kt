/*
 * Holds a device-approval request's id and its match number.
 */
package ch.forwardslash.android.auth

data class DeviceMfa(val requestId: String, val matchNumber: Int)
