/*
 * Requests a campaign's preflight data, using the offset value held in the shared reference when
 * called.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

import kotlin.jvm.internal.Ref

public suspend fun fetchCampaignPreflight(
  api: ForwardslashApi,
  campaignId: String,
  offset: Ref.IntRef
) = api.getCampaignPreflight(campaignId, offset.element)
