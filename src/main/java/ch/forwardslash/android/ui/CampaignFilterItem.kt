/*
 * A filter list entry: its path, shown label, and whether it is a group.
 */
package ch.forwardslash.android.ui

data class CampaignFilterItem(val path: List<Int>, val label: String, val group: Boolean)
