/*
 * Expands or collapses the email thread of one company activity in the single open-thread slot, so
 * only one thread is open at a time. Opening clears the old messages and error and sets the
 * loading flag, then launches a coroutine that fetches the thread off the main thread. The parsed
 * result is stored either as messages or as an error text, and loading is cleared after either
 * outcome.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxEmailMessage
import ch.forwardslash.android.data.InboxThreadResult
import ch.forwardslash.android.data.parseInboxThread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ToggleActivityThread(private val activity: CompanyActivity, private val scope: CoroutineScope, private val openActivityThread: MutableState<String?>, private val activityThreadMessages: MutableState<List<InboxEmailMessage>>, private val activityThreadError: MutableState<String?>, private val activityThreadLoading: MutableState<Boolean>, private val onSessionExpired: () -> Unit, private val api: ForwardslashApi) : Function0<Unit> {
                        override fun invoke() {
                            // A second click on the activity that is already open collapses it.
                            if (readOpenActivityThread(openActivityThread) == activity.id) {
                                setOpenActivityThread(openActivityThread, null)
                            } else {
                                setOpenActivityThread(openActivityThread, activity.id)
                                // These resets run before the launch, so messages or an error left
                                // from a different activity never show under this one while the
                                // fetch runs.
                                setActivityThreadMessages(activityThreadMessages, emptyList())
                                setActivityThreadError(activityThreadError, null)
                                setActivityThreadLoading(activityThreadLoading, true)
                                scope.launch {
                                    // Only the network call runs on the IO dispatcher, and the
                                    // state writes below run back in the scope's own context.
                                    val response = withContext(Dispatchers.IO) {
                                        api.getInboxThread(activity.emailThreadId.orEmpty())
                                    }
                                    // A 401 reports the expired session, but the response is still
                                    // parsed and the loading flag is still cleared below.
                                    if (response.status == 401) {
                                        onSessionExpired()
                                    }
                                    // A fetch whose activity is no longer the open one leaves the
                                    // slot to the fetch that replaced it.
                                    if (readOpenActivityThread(openActivityThread) != activity.id) {
                                        return@launch
                                    }
                                    val result = parseInboxThread(response)
                                    when (result) {
                                        is InboxThreadResult.Ready -> {
                                            setActivityThreadMessages(activityThreadMessages, result.messages)
                                        }
                                        is InboxThreadResult.Failed -> {
                                            setActivityThreadError(activityThreadError, result.message)
                                        }
                                    }
                                    setActivityThreadLoading(activityThreadLoading, false)
                                }
                            }
                        }
                    }
