/*
 * Immutable value holding an event's title, start, end and timezone, all as strings.
 */
package ch.forwardslash.android.data

data class NativeCalendarDraft(val title:String,val startsAt:String,val endsAt:String,val timezone:String)
