/*
 * Keeps an editable copy of one slide row's video flags and turns the edits into a command. Every
 * accepted set bumps revision, and both set and capture refuse a stale expected revision or a
 * lifetime that returns false.
 */
package ch.forwardslash.android.data

import java.util.UUID

import org.json.JSONObject

class NativePageVideoDraft internal constructor(
    val snapshot: NativePageSlideSnapshot,
    val target: NativePageSlideRow,
    val lifetime: () -> Boolean = { true },
) {
    val id: String = UUID.randomUUID().toString()

    // Kept as a string so config always parses a fresh copy that callers cannot change.
    private var changed = target.config.toString()

    init {
        require(target in snapshot.rows && nativePageVideoSettingsEditable(target))
    }

    var revision = 0L
        private set
    val config
        get() = JSONObject(changed)

    fun set(
        field: String,
        value: Boolean,
        expected: Long,
    ) = lifetime() && expected == revision && field in NATIVE_PAGE_VIDEO_FLAGS &&
        run {
            changed = config.put(field, value).toString()
            revision += 1
            true
        }

    fun capture(expected: Long) =
        runCatching {
            require(
                lifetime() &&
                    expected == revision,
            )
            val delta = JSONObject()
            target.config.let { before ->
                config.let { after ->
                    NATIVE_PAGE_VIDEO_FLAGS.forEach {
                        // A flag enters delta only if its normalized before and after values
                        // differ, so setting a flag back to its original value leaves it out.
                        if (nativePageSlideJson(before.opt(it)) != nativePageSlideJson(after.opt(it))) delta.put(it, after.get(it))
                    }
                }
            }
            // If no flags changed, this require fails and runCatching turns the failure into null.
            require(delta.length() > 0)
            NativePageVideoCommand(
                UUID.randomUUID().toString(),
                snapshot,
                target,
                delta.toString(),
                id,
                revision,
                lifetime,
            )
        }.getOrNull()
}
