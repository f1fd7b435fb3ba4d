/*
 * Wraps a slide row with its kind and layout and derives the editable text fields in the row's
 * slot config, each as a key path from the slots object down to a string.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class NativePageSlide(
    val row: NativePageSlideRow,
    val kind: String,
    val layout: String,
) {
    /**
     * Every kind except "code" counts as editable.
     */
    val editable: Boolean get() = kind != "code"
    val config: JSONObject get() = row.config

    // Paths into the "slots" config for every editable text field of the slide.
    val paths: List<List<String>> get() {
        // Code and custom slides yield no paths and skip the slots lookup.
        if (!editable || kind == "custom") return emptyList()
        // Throws JSONException when the config has no "slots" object.
        val slots = config.getJSONObject("slots")
        return buildList {
            for (field in listOf("eyebrow", "heading")) {
                // The type check skips missing fields and non-string values alike.
                if (slots.opt(field) is String) add(listOf(field))
            }
            for (field in listOf("cta", "secondaryCta")) {
                if (slots.opt(field) is JSONObject) add(listOf(field, "label"))
            }
            val items = slots.optJSONArray("items")
            if (items != null) {
                for (index in 0 until items.length()) {
                    for (field in listOf("title", "text", "meta", "value")) {
                        // Indices become strings, so the text of item 2 gives the path items, 2,
                        // text.
                        if (items.getJSONObject(index).opt(field) is String) add(listOf("items", index.toString(), field))
                    }
                }
            }
        }
    }
}
