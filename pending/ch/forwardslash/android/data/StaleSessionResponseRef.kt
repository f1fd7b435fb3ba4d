/*
 * Turns a ForwardslashApi receiver into a zero-argument function that produces its
 * staleSessionResponse.
 */
package ch.forwardslash.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class `StaleSessionResponseRef`(receiver: Any):
      FunctionReferenceImpl(
  /* arity=*/0, /* receiver=*/receiver, /* owner=*/ForwardslashApi::class.java, /* name=*/"staleSessionResponse", /* descriptor=*/"staleSessionResponse()Lch/forwardslash/android/data/ApiResponse;", /* flags=*/0, ),
     Function0<ApiResponse> {
    /**
     * A new call to staleSessionResponse runs on each invoke, and its result is returned as is.
     */
    override fun invoke(): ApiResponse = (receiver as
       ForwardslashApi).staleSessionResponse()
}
