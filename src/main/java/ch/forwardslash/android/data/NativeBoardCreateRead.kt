/*
 * Pairs an epoch with an optional create need that may be null.
 */
package ch.forwardslash.android.data

data class NativeBoardCreateRead(val epoch: Long, val need: NativeBoardCreateNeed?)
