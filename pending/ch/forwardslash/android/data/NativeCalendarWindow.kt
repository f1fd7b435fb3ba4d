/*
 * Describes a from/to range with its events, timezone and a partial flag.
 */
package ch.forwardslash.android.data

data class NativeCalendarWindow(val from:String,val to:String,val items:List<CalendarEvent>,val timezone:String,val partial:Boolean)
