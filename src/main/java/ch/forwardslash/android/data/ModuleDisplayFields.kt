/*
 * Turns a module's field map into labelled rows for a detail sheet, using a fixed, ordered
 * key-and-label list chosen by module name. Only keys on that list whose values are present and
 * non-blank come back, in the list's order rather than the map's. Keys the list does not name are
 * ignored.
 */
package ch.forwardslash.android.data

/** Returns the list fields useful for a module detail sheet. */
fun moduleDisplayFields(module: String, fields: Map<String, String>): List<Pair<String, String>> {
  // Each pair is a key in fields and its shown label. Module names are matched exactly, and any
  // name not listed gives an empty result.
  val keys = when (module) {
    "Pipeline", "Deals" -> listOf(
      "status" to "Stage",
      "value" to "Value",
      "ownerName" to "Owner",
      "companyName" to "Company",
      "contactName" to "Contact",
      "expectedCloseAt" to "Expected close",
    )
    "Projects" -> listOf(
      "status" to "Status",
      "description" to "Description",
      "ownerName" to "Owner",
      "companyName" to "Company",
      "contactName" to "Contact",
    )
    "Forms" -> listOf(
      "page_status" to "Publication",
      "state" to "State",
      "public_url" to "Public URL",
      "submission_count" to "Submissions",
      "last_submission_at" to "Last submission",
    )
    "Lists" -> listOf("status" to "Status", "description" to "Description", "itemCount" to "Items")
    "Targets" -> listOf("status" to "Status", "description" to "Description", "itemCount" to "Items")
    "Automations" -> listOf("trigger" to "Trigger", "action" to "Action", "enabled" to "Enabled")
    "Calls" -> listOf(
      "direction" to "Direction",
      "disposition" to "Outcome",
      "durationSec" to "Duration in seconds",
      "startedAt" to "Started at",
      "fromNumber" to "From",
      "toNumber" to "To",
    )
    "Agents" -> listOf("status" to "Status", "description" to "Description", "enabled" to "Enabled")
    "Pages" -> listOf(
      "status" to "Status",
      "slug" to "Page address",
      "public_url" to "Public URL",
      "description" to "Description",
    )
    "Campaigns" -> listOf(
      "status" to "Status",
      "subject" to "Subject",
      "description" to "Description",
      "scheduledAt" to "Scheduled for",
      "queuedAt" to "Queued at",
    )
    else -> emptyList()
  }
  // Missing, empty or whitespace-only values are dropped, so for "Calls" with durationSec "42" and
  // toNumber "  " only ("Duration in seconds", "42") is returned.
  return keys.mapNotNull { (key, label) -> fields[key]?.takeIf(String::isNotBlank)?.let { label to it } }
}
