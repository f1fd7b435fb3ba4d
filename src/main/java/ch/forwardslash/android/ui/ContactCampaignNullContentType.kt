package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactCampaignNullContentType : (Any?) -> Any? by ({ null })
