/*
 * Thin suspend wrappers that forward to the API client and return its raw response for the caller
 * to interpret.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand

suspend fun fetchCurrentUser(api: ForwardslashApi): ApiResponse = api.currentUser()

/**
 * The query triple is unpacked in order into the client's three positional query arguments, with
 * the cursor passed through unchanged.
 */
suspend fun listNativeCalls(api: ForwardslashApi, cursor: String?, query: Triple<String, String, String>): ApiResponse =
    api.listNativeCalls(cursor, query.first, query.second, query.third)

/**
 * Looks a call up by its id; the overload below reuses the same request for a command's original
 * record.
 */
suspend fun fetchNativeCall(api: ForwardslashApi, id: String): ApiResponse = api.getNativeCall(id)

// Reloads the call that a write command was issued against.
suspend fun fetchNativeCall(api: ForwardslashApi, command: NativeCallCommand): ApiResponse =
    api.getNativeCall(command.original!!.id)
