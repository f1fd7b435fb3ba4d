/*
 * Holds an editable copy of a booking or event slide's config and turns its edits into a command.
 * Every change first checks the lifetime callback and that the caller's expected revision is
 * current, then bumps the revision. Stale or invalid calls return false instead of throwing. Plain
 * fields go through set and the meeting type goes through select. capture then diffs the copy
 * against the target's config and emits only the changed fields.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONObject

class NativePageBookingDraft(
  val snapshot: NativePageSlideSnapshot,
  val target: NativePageSlideRow,
  val lifetime: () -> Boolean = { true },
  ) {
  // Copied into every command captured from this draft.
  val id = UUID.randomUUID().toString()
  val kind: String
  // Kept as a string, so config parses a fresh object on each read. Edits are then put on that
  // copy and reserialized.
  private var changed = target.config.toString()
  private var choice: NativePageBookingChoice? = null
  // Starts at 0. With two edits both expecting 0, the first succeeds and makes it 1, and the
  // second returns false.
  var revision = 0L
    private set

  init {
    kind = requireNotNull(parseNativePageSlide(target)).kind
    require(kind in listOf("book", "event") && target in snapshot.rows)
  }

  val config: JSONObject get() = JSONObject(changed)

  fun set(
    field: String,
    value: Any,
    expected: Long,
  ) = runCatching {
    // meetingTypeId is rejected here because only select may change it. showCountdown applies only
    // to event slides.
    require(
      lifetime() && revision == expected && field in NATIVE_PAGE_BOOKING_FIELDS &&
        field != "meetingTypeId" && (field != "showCountdown" || kind == "event"),
    )
    // String values of these fields are only length-checked here.
    if (field in listOf("eventAt", "timezone", "successMessage") && value is String) {
      require(value.length <= if (field == "timezone") 100 else 300)
    } else bookingValue(field, value)
    changed = config.put(field, value).toString()
    revision += 1
    true
  }.getOrDefault(false)

  fun select(
    value: String,
    choices: List<NativePageBookingChoice>,
    expected: Long,
  ) = runCatching {
    require(lifetime() && revision == expected && value.length <= 200)
    // An empty value, or the slide's existing id, leaves no choice. Otherwise exactly one
    // published choice from the snapshot's workspace must match, or single throws and false is
    // returned.
    val selected =
      value.takeIf { it.isNotEmpty() && it != target.config.opt("meetingTypeId") }?.let {
          id -> choices.single {
          it.id == id && it.workspaceId == snapshot.original.workspaceId &&
            it.status == "published"
        }
      }
    changed = config.put("meetingTypeId", value).toString()
    choice = selected
    revision += 1
    true
  }.getOrDefault(false)

  fun capture(expected: Long) = runCatching {
    require(lifetime() && revision == expected)
    val original = target.config
    val current = config
    val patch = JSONObject()
    NATIVE_PAGE_BOOKING_FIELDS.forEach {
      if (nativePageSlideJson(original.opt(it)) != nativePageSlideJson(current.opt(it))) {
        patch.put(it, current.get(it))
      }
    }
    // An unchanged draft yields null rather than an empty patch.
    require(patch.length() > 0)
    NativePageBookingCommand(
      UUID.randomUUID().toString(), snapshot, target, patch.toString(), choice, id, revision,
      lifetime,
    )
  }.getOrNull()
}
