/*
 * Stores edited note text as the draft, cut to its first 10000 characters, so pasting 12000
 * characters keeps only 10000.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

internal class TruncateNoteDraft(private val activityNoteDraft: MutableState<String>) : Function1<String, Unit> {
                        override operator fun invoke(it: String) {
                            setActivityNoteDraft(activityNoteDraft, it.take(10000))
                        }
                    }
