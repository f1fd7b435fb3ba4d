package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactProfileSectionsItems5 : (Any?) -> Any? by ({ null })
