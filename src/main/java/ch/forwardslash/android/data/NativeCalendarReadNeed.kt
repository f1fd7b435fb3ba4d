/*
 * Pairs a command and an optional id with a Long epoch value.
 */
package ch.forwardslash.android.data

data class NativeCalendarReadNeed(val command:NativeCalendarCommand,val id:String?,val epoch:Long)
