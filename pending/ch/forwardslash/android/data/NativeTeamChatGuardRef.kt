/*
 * Exposes a ForwardslashApi's captureNativeTeamChatSessionGuard as a zero-argument function that
 * returns that method's Boolean supplier.
 */
package ch.forwardslash.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class `NativeTeamChatGuardRef`(receiver: Any):
      FunctionReferenceImpl(
  /* arity=*/0, /* receiver=*/receiver, /* owner=*/ForwardslashApi::class.java, /* name=*/"captureNativeTeamChatSessionGuard", /* descriptor=*/"captureNativeTeamChatSessionGuard${'$'}app_liveRelease()Lkotlin/jvm/functions/Function0;", /* flags=*/0, ),
     Function0<Function0<Boolean>> {
    /**
     * The receiver is cast on each call, so a wrong type fails only when invoked.
     */
    override fun invoke(): Function0<Boolean> = (receiver as
       ForwardslashApi).captureNativeTeamChatSessionGuard()
}
