/*
 * Keeps at most one draft per source identity, each bound to a liveness check captured when the
 * draft is first created. Callers must pass the currently parked draft as a token to edit it, and
 * discard, restore and acknowledged compare against that same parked draft. A draft whose check
 * returns false counts as absent in every lookup. All public methods lock the store instance.
 */
package ch.forwardslash.android.data

import org.json.JSONObject
import java.util.UUID

class NativeFormDraftStore(
    private val captureLifetime: () -> (() -> Boolean) = { { true } },
) {
    private val drafts = LinkedHashMap<String, NativeFormDraft>()
    private val lifetimes = LinkedHashMap<String, () -> Boolean>()

    @Synchronized fun parked(source: NativeFormSource) = drafts[source.identity]?.takeIf(::alive)

    @Synchronized
    fun formIds(workspace: String, actor: String) = drafts.values
        .filter { alive(it) && it.source.page.original.workspaceId == workspace && it.source.page.actorId == actor }
        .map { it.source.detail.id }
        .distinct()

    @Synchronized
    fun edit(source: NativeFormSource, token: NativeFormDraft?, changes: JSONObject): NativeFormDraft? {
        // A stale token fails: with revision 3 parked, a token at revision 2 is unequal, so edit
        // returns null.
        if (parked(source) != token || token != null && token.source.baseline != source.baseline) return null
        val id = token?.id ?: UUID.randomUUID().toString()
        // The check is captured once per draft id, and later edits reuse it.
        if (token == null) lifetimes[id] = captureLifetime()
        if (lifetimes[id]?.invoke() != true) { if (token == null) lifetimes.remove(id); return null }
        // A new draft keeps the first two source fields and clears the third.
        val updated = NativeFormDraft(id, (token?.revision ?: 0L) + 1, token?.source ?: source.copy(source.component1(), source.component2(), null), changes.toString())
        drafts[source.identity] = updated
        return updated
    }

    @Synchronized
    fun discard(source: NativeFormSource, token: NativeFormDraft) = alive(token) && drafts[source.identity] == token && token.source.sameCreation(source)
        .also { if (it) { drafts.remove(source.identity); lifetimes.remove(token.id) } }
    @Synchronized fun restore(source: NativeFormSource, token: NativeFormDraft) = alive(token) && drafts[source.identity] == token && token.source.baseline == source.baseline

    @Synchronized
    fun acknowledged(command: NativeFormCommand) {
        val current = drafts[command.source.identity] ?: return
        // A command for revision 2 leaves a newer revision 3 parked.
        if (current.id == command.draftId && current.revision == command.draftRevision) { drafts.remove(command.source.identity); lifetimes.remove(current.id) }
    }

    private fun alive(draft: NativeFormDraft?) = draft != null && lifetimes[draft.id]?.invoke() == true
}
