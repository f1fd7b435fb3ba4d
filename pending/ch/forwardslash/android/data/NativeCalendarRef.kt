/*
 * Holds a required calendar id and an optional, nullable display name.
 */
package ch.forwardslash.android.data

data class NativeCalendarRef(val id:String,val name:String?)
