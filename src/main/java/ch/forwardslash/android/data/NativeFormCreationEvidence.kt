/*
 * Records what was read while creating a native form, and checks whether that read targets exactly
 * what a creation command expects.
 */
package ch.forwardslash.android.data

data class NativeFormCreationEvidence(
    val ticket: NativePageRead,
    val leaseId: String,
    val requestedFormId: String?,
    val requestedPageId: String?,
    val source: NativeFormSource?,
    val formUnavailable: Boolean,
    val pageUnavailable: Boolean,
    val namespaceRead: Boolean,
    val context: NativeFormCreationContext? = null
) {
    /**
     * With an acknowledgment, both requested ids must match it and no namespace read may have
     * happened; without one, no ids may be requested and a namespace read with context is
     * required.
     */
    fun exactTarget(command: NativeFormCreationCommand) = command.acknowledged?.let {
        requestedFormId == it.formId && requestedPageId == it.pageId && !namespaceRead
    } ?: (requestedFormId == null && requestedPageId == null && namespaceRead && context != null)
}
