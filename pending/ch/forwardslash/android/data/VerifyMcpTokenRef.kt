/*
 * Packs a visibility supplier, a ForwardslashApi, an epoch and a SessionRequestScope into a
 * zero-argument Boolean function.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SessionRequestScope
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class `VerifyMcpTokenRef`(
  private val `visible`: Function0<Boolean>,
  private val `api`: ForwardslashApi,
  private val `epoch`: Long,
  private val `scope`: SessionRequestScope,
): FunctionReferenceImpl(
  /* arity=*/0, /* owner=*/Intrinsics.Kotlin::class.java, /* name=*/"current", /* descriptor=*/"verifyMcpTokenIfCurrent${'$'}current(Lkotlin/jvm/functions/Function0;Lch/forwardslash/android/data/ForwardslashApi;JLch/forwardslash/android/auth/SessionRequestScope;)Z", /* flags=*/0, ),
     Function0<Boolean> {
    /**
     * All four values are fixed at construction, so every call runs
     * verifyMcpTokenIfCurrent$current again with the same epoch and scope and returns its answer
     * fresh.
     */
    override fun invoke(): Boolean =
        ForwardslashApi.`verifyMcpTokenIfCurrent$current`(
      visible,
      api,
      epoch,
      scope)
}
