/*
 * Holds the optional CrmTarget returned as a write receipt.
 */
package ch.forwardslash.android.data

/**
 * Equality and hashCode depend only on target, which may be null.
 */
data class TargetWriteReceipt(val target: CrmTarget?)
