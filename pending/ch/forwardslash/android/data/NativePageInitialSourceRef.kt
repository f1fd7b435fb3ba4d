/*
 * Binds a ForwardslashApi receiver to nativePageInitialSource as a three-argument function, so it
 * can be passed wherever a Function3 of these types is expected.
 */
package ch.forwardslash.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class `NativePageInitialSourceRef`(receiver: Any):
      FunctionReferenceImpl(
  /* arity=*/3, /* receiver=*/receiver, /* owner=*/ForwardslashApi::class.java, /* name=*/"nativePageInitialSource", /* descriptor=*/"nativePageInitialSource(Lch/forwardslash/android/data/NativePageWriteLease;Lch/forwardslash/android/data/ApiResponse;Lkotlin/jvm/functions/Function0;)Lch/forwardslash/android/data/NativePageInitialCheck;", /* flags=*/0, ),
     Function3<NativePageWriteLease, ApiResponse?, Function0<Boolean>,
   NativePageInitialCheck> {
    /**
     * Forwards the lease, the possibly null response and the Boolean supplier unchanged and in
     * order, and returns the NativePageInitialCheck that the API builds.
     */
    override fun invoke(
    p1: NativePageWriteLease,
    p2: ApiResponse?,
    p3: Function0<Boolean>,
    ): NativePageInitialCheck = (receiver as
       ForwardslashApi).nativePageInitialSource(p1, p2, p3)
}
