package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactProfileSectionsItems17 : (Any?) -> Any? by ({ null })
