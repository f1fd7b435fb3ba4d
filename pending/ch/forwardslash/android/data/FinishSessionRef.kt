/*
 * Wraps a SessionRequestGate receiver as a one-argument function that calls finish with the
 * SessionRequestScope it is given.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.SessionRequestScope
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class `FinishSessionRef`(receiver: Any):
      FunctionReferenceImpl(
  /* arity=*/1, /* receiver=*/receiver, /* owner=*/SessionRequestGate::class.java, /* name=*/"finish", /* descriptor=*/"finish(Lch/forwardslash/android/auth/SessionRequestScope;)V", /* flags=*/0, ),
     Function1<SessionRequestScope, Unit> {
    /**
     * The receiver is cast on every call, and the scope passes through unchanged. The result is
     * always Unit.
     */
    override fun invoke(p1: SessionRequestScope): Unit = (receiver as
       SessionRequestGate).finish(p1)
}
