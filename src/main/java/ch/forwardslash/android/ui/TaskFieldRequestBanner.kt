/*
 * Defines a lazy-list item whose fixed banner sends users to task fields to review a held request.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val taskFieldRequestBanner: @Composable LazyItemScope.() -> Unit = {
    FsBanner(
        message = "An original task-field request or its affected read holds Board changes. Open task fields to review its original request.",
    )
}
