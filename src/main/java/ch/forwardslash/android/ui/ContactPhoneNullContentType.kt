package ch.forwardslash.android.ui

// Content type used when the item list gives none.
object ContactPhoneNullContentType : (Any?) -> Any? by ({ null })
