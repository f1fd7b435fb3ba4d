/*
 * Describes a call command whose key, unless given, is a new random UUID at each construction.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeCallCommand(val action:String,val workspaceId:String,val actorId:String,val original:NativeCallDetail?,val payload:String,val key:String=UUID.randomUUID().toString())
