/*
 * Wraps a ForwardslashApi receiver so that invoking it calls captureNativeCampaignSessionGuard and
 * hands back the resulting Boolean supplier.
 */
package ch.forwardslash.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class `NativeCampaignDraftsGuardRef`(receiver: Any):
      FunctionReferenceImpl(
  /* arity=*/0, /* receiver=*/receiver, /* owner=*/ForwardslashApi::class.java, /* name=*/"captureNativeCampaignSessionGuard", /* descriptor=*/"captureNativeCampaignSessionGuard${'$'}app_liveRelease()Lkotlin/jvm/functions/Function0;", /* flags=*/0, ),
     Function0<Function0<Boolean>> {
    /**
     * The cast happens per call, so a wrong receiver type throws ClassCastException only when
     * invoked.
     */
    override fun invoke(): Function0<Boolean> =
        (receiver as
       ForwardslashApi).captureNativeCampaignSessionGuard()
}
