/*
 * Result of an initial check: whether it was accepted, with an optional denial code.
 */
package ch.forwardslash.android.data

data class NativePageInitialCheck(val accepted: Boolean, val denial: Int? = null)
