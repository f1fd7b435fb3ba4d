package ch.forwardslash.android.data

/** Maps an effective mobile screen to the drawer item that owns it. */
fun mobileNavigationDestination(screen: String, detailModule: String? = null): String? =
  when (screen) {
    "Overview", "Contacts", "Tasks", "Lists" -> screen
    "Contact detail", "Company detail" -> "Contacts"
    "Module detail" -> detailModule?.takeIf { it == "Campaigns" }
    "Leads", "Companies" -> "Contacts"
    "Campaigns" -> "Campaigns"
    "Saved report list" -> "Lists"
    else -> null
  }
