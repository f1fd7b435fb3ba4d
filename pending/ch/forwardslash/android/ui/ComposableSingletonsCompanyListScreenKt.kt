/*
 * Gathers fourteen composable lambdas into one object, each property pointing at a top-level value
 * of the same package. Since every property is a val, each read yields the same lambda object, so
 * a caller passes an unchanged reference on every recomposition.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Singleton lambdas for [CompanyListScreen].
 */
internal object ComposableSingletonsCompanyListScreenKt {
    /**
     * The RowScope receiver means this content has to be invoked from a Row-based slot.
     */
    val lambda_1: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt1
    /**
     * Property numbers do not follow target numbers: lambda_2 reads value 7 while lambda_10 reads
     * value 2, so check the right-hand name before editing.
     */
    val lambda_2: @Composable () -> Unit = ComposableSingletonsCompanyListScreenKt7
    val lambda_3: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt8
    val lambda_4: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt9
    val lambda_5: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt10
    val lambda_6: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt11
    /**
     * This is the only one with a LazyItemScope receiver, so it belongs inside a lazy list item
     * block.
     */
    val lambda_7: @Composable (LazyItemScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt12
    val lambda_8: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt13
    val lambda_9: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt14
    val lambda_10: @Composable (RowScope.() -> Unit) = ComposableSingletonsCompanyListScreenKt2
    val lambda_11: @Composable () -> Unit = ComposableSingletonsCompanyListScreenKt3
    val lambda_12: @Composable () -> Unit = ComposableSingletonsCompanyListScreenKt4
    val lambda_13: @Composable () -> Unit = ComposableSingletonsCompanyListScreenKt5
    val lambda_14: @Composable () -> Unit = ComposableSingletonsCompanyListScreenKt6
}
