/*
 * Label for the thread toggle button that shows "Hide thread" when this activity's id is the one
 * stored as open and "View thread" otherwise, matching the check the toggle uses.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CompanyActivity

internal class ActivityThreadButtonLabel(private val activity: CompanyActivity, private val openActivityThread: MutableState<String?>) {
                        @Composable
                        operator fun RowScope.invoke() {
                            androidx.compose.material3.Text(if (readOpenActivityThread(openActivityThread) == activity.id) "Hide thread" else "View thread")
                        }
                    }
