/*
 * Holds a captured page command, its presentation, a validity check and an optional saved command,
 * and on invocation hands them to the API's page-command execution, returning its response.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageDomainCommand

/**
 * The valid check goes to the API as an unevaluated function, and of saved only whether it is null
 * is passed, never its contents.
 */
internal class PageDomainCommandExecution internal constructor(
    private val api: ForwardslashApi,
    private val captured: PageDomainCommand,
    private val presentation: NativePagePresentation,
    private val valid: () -> Boolean,
    private val saved: PageDomainCommand?,
) {
    // The last argument tells the API whether an earlier saved command exists.
    suspend operator fun invoke(): ApiResponse = api.executePageDomainCommand(
        captured,
        presentation,
        valid,
        saved != null,
    )
}
