/*
 * Immutable position, size and opacity of one dot, compared by value.
 */
package ch.forwardslash.android.ui

data class StaticFieldDot(val x: Float, val top: Float, val radius: Float, val alpha: Float)
