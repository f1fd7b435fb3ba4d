package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactProfileSectionsItems13 : (Any?) -> Any? by ({ null })
