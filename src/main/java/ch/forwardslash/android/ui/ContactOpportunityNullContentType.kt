package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactOpportunityNullContentType : (Any?) -> Any? by ({ null })
