/*
 * Captures a visibility supplier, a ForwardslashApi, an epoch, a SessionRequestScope and a token
 * string in a zero-argument Boolean function.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SessionRequestScope
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class `WithNativeMcpCredentialResultRef`(
  private val `visible`: Function0<Boolean>,
  private val `api`: ForwardslashApi,
  private val `epoch`: Long,
  private val `scope`: SessionRequestScope,
  private val `token`: String,
): FunctionReferenceImpl(
  /* arity=*/0, /* owner=*/Intrinsics.Kotlin::class.java, /* name=*/"current", /* descriptor=*/"withNativeMcpCredential${'$'}lambda${'$'}62${'$'}current${'$'}61(Lkotlin/jvm/functions/Function0;Lch/forwardslash/android/data/ForwardslashApi;JLch/forwardslash/android/auth/SessionRequestScope;Ljava/lang/String;)Z", /* flags=*/0, ),
     Function0<Boolean> {
    /**
     * Each call passes the five captured values, in constructor order, to
     * withNativeMcpCredential$lambda$62$current$61 and returns its Boolean. Because nothing is
     * cached, each invoke evaluates the check anew against the same epoch, scope and token.
     */
    override fun invoke(): Boolean =
        ForwardslashApi.`withNativeMcpCredential$lambda$62$current$61`(
      visible,
      api,
      epoch,
      scope,
      token)
}
