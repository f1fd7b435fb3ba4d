/*
 * Before a move, reloads the native opportunity detail using only the record's id; other record
 * fields are ignored.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.OpportunityRecord

internal suspend fun prepareMoveOpportunity(
    api: ForwardslashApi,
    record: OpportunityRecord,
) = api.getNativeOpportunity(record.id)
