/*
 * Carries a target write action with an optional baseline, draft and payload, plus a required key.
 */
package ch.forwardslash.android.data

data class TargetWriteCommand(
    val action: String,
    val baseline: CrmTarget?,
    val draft: CrmTargetDraft?,
    val payload: String?,
    val key: String,
)
