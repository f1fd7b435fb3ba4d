/*
 * Exposes a ForwardslashApi's captureNativeCampaignSessionGuard as a zero-argument function that
 * yields the Function0<Boolean> that method returns.
 */
package ch.forwardslash.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class `NativeCampaignBuilderGuardRef`(receiver: Any):
      FunctionReferenceImpl(
  /* arity=*/0, /* receiver=*/receiver, /* owner=*/ForwardslashApi::class.java, /* name=*/"captureNativeCampaignSessionGuard", /* descriptor=*/"captureNativeCampaignSessionGuard${'$'}app_liveRelease()Lkotlin/jvm/functions/Function0;", /* flags=*/0, ),
     Function0<Function0<Boolean>> {
    /**
     * The receiver is cast on every call, so a non-ForwardslashApi receiver fails here, not at
     * construction.
     */
    override fun invoke(): Function0<Boolean> =
        (receiver as
       ForwardslashApi).captureNativeCampaignSessionGuard()
}
