/*
 * Holds an editable theme choice for one page snapshot and turns it into a
 * `NativePageThemeCommand`. Every edit and the capture require the caller's expected revision, so
 * stale edits are refused.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONObject

class NativePageThemeDraft(
    val snapshot: NativePageSlideSnapshot,
    val lifetime: () -> Boolean = { true }
) {
    // Starts from the page's current theme if it is a known id, otherwise from the first known id.
    var themeId = (JSONObject(snapshot.page).getJSONObject("theme").opt("themeId") as? String)
        ?.takeIf { it in NATIVE_PAGE_THEME_IDS } ?: NATIVE_PAGE_THEME_IDS.first()
        private set
    var keepBrandColour = true
        private set
    var revision = 0L
        private set
    val id = UUID.randomUUID().toString()

    // Example: with revision 0, `select(x, 0)` succeeds and sets revision to 1, after which
    // `select(y, 0)` returns false.
    fun select(id: String, expected: Long): Boolean {
        if (!lifetime() || expected != revision || id !in NATIVE_PAGE_THEME_IDS) return false
        themeId = id
        revision += 1
        return true
    }

    fun keep(value: Boolean, expected: Long): Boolean {
        if (!lifetime() || expected != revision) return false
        keepBrandColour = value
        revision += 1
        return true
    }

    // Each capture gets a fresh idempotency key. Any failure in the command's constructor gives
    // null.
    fun capture(expected: Long): NativePageThemeCommand? = runCatching {
        require(lifetime() && revision == expected)
        NativePageThemeCommand(
            key = UUID.randomUUID().toString(), snapshot = snapshot, themeId = themeId,
            keepBrandColour = keepBrandColour, draftId = id, draftRevision = revision,
            lifetime = lifetime
        )
    }.getOrNull()
}
