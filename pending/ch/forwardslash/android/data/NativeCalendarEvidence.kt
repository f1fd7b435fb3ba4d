/*
 * Records a command's outcome: actor, optional id, integer status, and optional detail and window.
 */
package ch.forwardslash.android.data

data class NativeCalendarEvidence(val command:NativeCalendarCommand,val actorId:String,val id:String?,val status:Int,val detail:NativeCalendarDetail?=null,val window:NativeCalendarWindow?=null)
