package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactActivityNullContentType : (Any?) -> Any? by ({ null })
