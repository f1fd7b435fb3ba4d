/*
 * Holds an edited copy of one slide's config as a JSON string, guarded by a revision: every edit
 * must pass the revision the caller last saw and bumps it by one, so stale edits fail. capture
 * diffs the copy against the slide's config and builds a NativePageSlideCommand from it.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class NativePageSlideDraft(val snapshot: NativePageSlideSnapshot, val slide: NativePageSlide) {
    var revision: Long = 0
        private set

    val instance: String = UUID.randomUUID().toString()

    /**
     * Kept as text so config parses a fresh object on each read; changes to that object count only
     * once written back.
     */
    private var changed = slide.config.toString()

    val config: JSONObject get() = JSONObject(changed)

    fun set(path: List<String>, text: String, expected: Long): Boolean =
        runCatching {
            // With revision 3 and expected 2 this throws, and runCatching turns that into false.
            require(revision == expected && path in slide.paths)
            val label = path.last() == "label"
            // Limits are 80 for labels, 20000 for text and 300 otherwise; slideText's return value
            // is dropped, so only a throw rejects the edit.
            slideText(
                if (label) {
                    nativePageSlideTrim(text)
                } else {
                    text
                },
                if (label) {
                    80
                } else if (path.last() == "text") {
                    20000
                } else {
                    300
                },
            )
            val next = config
            nativePageSlideSet(next.getJSONObject("slots"), path, text)
            changed = next.toString()
            revision += 1
        }.isSuccess

    fun layout(value: String, expected: Long): Boolean {
        if (revision != expected || !slide.editable || value !in requireNotNull(NATIVE_PAGE_KIND_LAYOUTS[slide.kind])) return false
        changed = config.put("layout", value).toString()
        revision += 1
        return true
    }

    fun capture(expected: Long): NativePageSlideCommand? = runCatching {
        require(revision == expected && slide.editable)
        val original = slide.config
        val next = config
        // Labels go through nativePageSlideTrim before diffing, since set stored them untrimmed.
        val labels = slide.paths.filter { it.last() == "label" }
        labels.forEach { path ->
            nativePageSlideSet(next.getJSONObject("slots"), path, nativePageSlideTrim(nativePageSlideValue(next.getJSONObject("slots"), path)))
        }
        val patch = JSONObject()
        val slots = JSONObject()
        NATIVE_PAGE_SLOT_NAMES.forEach { slot ->
            if (nativePageSlideJson(original.getJSONObject("slots").opt(slot)) != nativePageSlideJson(next.getJSONObject("slots").opt(slot))) slots.put(slot, next.getJSONObject("slots").get(slot))
        }
        if (slots.length() > 0) patch.put("slots", slots)
        if (original.opt("layout") != next.opt("layout")) patch.put("layout", next.getString("layout"))
        // An unchanged draft fails here, so capture returns null.
        require(patch.length() > 0)
        if (slots.length() > 0) {
            // touched becomes the union of earlier and newly changed slots in
            // NATIVE_PAGE_SLOT_NAMES order, e.g. earlier [b] plus changed [a] gives [a, b] when a
            // precedes b; it is written only to the full config, not the patch.
            val touched = original.optJSONArray("touched")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            next.put("touched", JSONArray(NATIVE_PAGE_SLOT_NAMES.filter { it in touched || slots.has(it) }))
        }
        NativePageSlideCommand(UUID.randomUUID().toString(), snapshot, slide.row, patch.toString(), next.toString())
    }.getOrNull()
}
