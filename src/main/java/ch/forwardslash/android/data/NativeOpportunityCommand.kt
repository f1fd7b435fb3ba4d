/*
 * Describes one opportunity action with its context and a random attempt id generated per
 * instance.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeOpportunityCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val baseline: NativeOpportunityDetail?,
    val payload: String?,
    val target: NativeOpportunityTarget?,
    val attempt: String = UUID.randomUUID().toString(),
) {
    /**
     * Null unless action is exactly "create", in which case it is the attempt id.
     */
    val key: String? get() = attempt.takeIf { action == "create" }
}
