/*
 * Keeps one campaign builder session behind a single object lock: a presentation token, a loaded
 * source draft with the user's edit, and the save commands still awaiting a confirmed outcome.
 * Network work in load, prepareRelease and confirm runs outside the lock, between short
 * synchronized phases. Each of those methods captures viewEpoch, accessEpoch and a lifetime
 * predicate into a guard and rechecks it after every request, so a result that arrives after the
 * view has moved on is dropped. Saves run in two steps: prepareSave or prepareRecovery stores a
 * review hold, and confirm sends it only while that hold and the revision it recorded are
 * unchanged. Every state change bumps the changes counter so observers re-read view.
 */
package ch.forwardslash.android.data

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * get receives a path, a currency predicate and an eligibility callback. patch receives a path, a
 * body, a key, the guard, a markSent callback, an eligibility callback and a response-acceptance
 * predicate. captureLifetime is called at the start of each load, and the predicate it returns is
 * kept as that session's lifetime.
 */
internal class CampaignBuilderWorkspace(
    private val environment: String,
    private val get: (String, () -> Boolean, NativeTeamChatResponseEligibility) -> ApiResponse,
    private val patch: (
        String,
        String,
        String,
        () -> Boolean,
        () -> Boolean,
        NativeTeamChatResponseEligibility,
        (ApiResponse) -> Boolean
    ) -> ApiResponse,
    private val captureLifetime: () -> () -> Boolean,
    private val uuid: () -> String = { UUID.randomUUID().toString() },
) {
    // A change counter, not state: its value only increases, so each emit produces a new value and
    // collectors of changes see every change as distinct.
    private val updates = MutableStateFlow(0L)
    val changes: StateFlow<Long> = updates

    @Synchronized
    private fun emit() {
        updates.value = updates.value + 1
    }

    // Token returned by the most recent open; cleared by close. Most public methods ignore calls
    // carrying any other token.
    private var presentation: String? = null
    private var visible = false
    // Bumped by open, visibility, close and the start of load; guards compare it to the value they
    // captured, so any of these calls cancels work already in flight.
    private var viewEpoch = 0L
    // Only load increments this, once for each new scope, so a reopened identical campaign still
    // gets a scope unequal to the old one.
    private var generation = 0L
    // Bumped when an authority check fails or a save returns 401 or 403; guards in prepareRelease
    // and confirm compare against it.
    private var accessEpoch = 0L
    // Starts as a predicate that is always false, so view returns only the minimal form until a
    // load commits a captured lifetime.
    private var lifetime = { false }
    private var currentScope: CampaignBuilderScope? = null
    private var authorized = false
    // Defaults to true and becomes false only after a load whose authority reports no active
    // support session.
    private var readOnly = true
    private var loading = false
    private var pending = false
    private var validRead = false
    private var identity: String? = null
    private var sourceAdmitted = false
    private var source: CampaignBuilderDraft? = null
    private var edit: CampaignBuilderEdit? = null
    private var choices: CampaignBuilderChoices? = null
    // Bumped on every edit change and load commit; a review hold records it, and confirm refuses a
    // hold whose revision no longer matches.
    private var revision = 0L
    private var review: CampaignReviewHold? = null
    private var message: String? = null
    private var error: String? = null
    private var expired = false
    private var terminal: CampaignTerminal? = null
    // While set, load, recovery, release and confirm all refuse to start, and view reports nothing
    // writable.
    private var preparationOwner: Any? = null
    private var preparationReturn: CampaignPreparationAnchor? = null
    // At most one unconfirmed save command per scope; insertion order is kept by the linked map.
    private val held = LinkedHashMap<CampaignBuilderScope, CampaignCommand>()
    // A scope with a gate needs a fresh load before editing; load removes the gate once the read
    // satisfies it.
    private val readGates = LinkedHashMap<CampaignBuilderScope, CampaignReadGate>()

    // Returns a snapshot only when the session is fully settled: shown, live, authorized,
    // admitted, freshly read, idle, with no held command or read gate. The non-null assertions
    // rely on a committed load having set scope, source, identity and edit together.
    @Synchronized
    fun preparationAnchor(token: String): CampaignPreparationAnchor? {
        if (!shown(token) || !lifetime() || !authorized || !sourceAdmitted ||
            !validRead || loading || pending || held.isNotEmpty() || readGates.isNotEmpty()
        ) return null
        return CampaignPreparationAnchor(
            currentScope!!,
            source!!,
            identity!!,
            edit!!,
            lifetime
        )
    }

    // Grants the reservation only when the caller's anchor still matches the live one: equal
    // scope, identity and edit, and the very same source object.
    @Synchronized
    fun reservePreparation(
        token: String,
        anchor: CampaignPreparationAnchor,
        owner: Any
    ): Boolean {
        val live = preparationAnchor(token) ?: return false
        if (preparationOwner != null || live.scope != anchor.scope ||
            live.source !== anchor.source || live.identity != anchor.identity ||
            live.edit != anchor.edit
        ) return false
        preparationOwner = owner
        // Clearing the review means confirm cannot match a review prepared before the reservation.
        review = null
        emit()
        // Succeeds only while this owner still holds the reservation and the anchor's lifetime is
        // live; otherwise the reservation is released again and false is returned.
        if (preparationOwner === owner && anchor.lifetime()) return true
        retirePreparation(owner)
        return false
    }

    @Synchronized
    fun ownsPreparation(owner: Any) = preparationOwner === owner

    // Only the current owner can retire. The return anchor it leaves in preparationReturn is what
    // a later load checks to decide whether to keep the unsent edit.
    @Synchronized
    fun retirePreparation(
        owner: Any,
        continuation: CampaignPreparationAnchor? = null
    ): Boolean {
        if (preparationOwner !== owner) return false
        val scope = currentScope
        val source = source
        val edit = edit
        val identity = identity
        // Rebuilt from the current fields, with the live lifetime; it is null when any of scope,
        // source, edit or identity is missing.
        val live = if (scope == null || source == null || edit == null || identity == null) null
        else CampaignPreparationAnchor(scope, source, identity, edit, lifetime)
        // A continuation is only kept when it still describes the live source and edit.
        val accepted = continuation?.takeIf { live != null && it.scope == live.scope &&
            it.source === live.source && it.identity == live.identity &&
            it.edit == live.edit && it.lifetime() }
        // Falls back to the live anchor when the continuation is absent or stale, and becomes null
        // when no live anchor can be built.
        preparationReturn = accepted ?: live
        preparationOwner = null
        // Dropping validRead forces a fresh load before the session is writable again.
        validRead = false
        review = null
        emit()
        return true
    }

    @Synchronized
    fun open(): String {
        val token = uuid()
        presentation = token
        visible = true
        // Bumping the epoch makes the guard of any load or send started under the previous token
        // fail.
        viewEpoch++
        loading = false
        validRead = false
        authorized = false
        sourceAdmitted = false
        review = null
        terminal = null
        expired = false
        emit()
        return token
    }

    @Synchronized
    fun visibility(token: String, value: Boolean) {
        if (presentation != token) return
        visible = value
        viewEpoch++
        validRead = false
        loading = false
        review = null
        emit()
    }

    @Synchronized
    fun close(token: String) {
        if (presentation != token) return
        visible = false
        presentation = null
        viewEpoch++
        validRead = false
        review = null
        emit()
    }

    @Synchronized
    private fun shown(token: String) = presentation == token && visible

    // True only while the terminal recorded by admit belongs to this token and viewEpoch and its
    // publication is still current; any epoch bump ends it.
    @Synchronized
    private fun terminalOwns(token: String): Boolean {
        val owned = terminal
        return owned != null && shown(token) && owned.token == token &&
            owned.epoch == viewEpoch && owned.publication.current()
    }

    // Returns null unless the terminal is owned now; the returned closure rechecks under the lock
    // on each call.
    @Synchronized
    fun expiryGuard(token: String): (() -> Boolean)? {
        if (!terminalOwns(token)) return null
        return { synchronized(this) { terminalOwns(token) } }
    }

    // Builds the snapshot the UI renders. Source, edit and choices are hidden until the session is
    // both authorized and its source admitted.
    @Synchronized
    fun view(token: String): CampaignBuilderView {
        // The minimal form when the token is not shown or the lifetime is dead. Its error text
        // appears only while shown and not loading, and its expired flag comes from terminalOwns.
        if (!shown(token) || !lifetime()) return CampaignBuilderView(
            loading = shown(token) && loading,
            pending = shown(token) && pending,
            error = if (shown(token) && !loading) "Read the current campaign session before editing."
            else null,
            expired = terminalOwns(token)
        )
        val heldCommand = currentScope?.let { held[it] }
        val source = if (authorized && sourceAdmitted) this.source else null
        val edit = if (authorized && sourceAdmitted) this.edit else null
        val choices = if (authorized && sourceAdmitted) this.choices else null
        // The seventh argument is writable, which update and prepareSave rely on. It needs
        // authorization, an admitted source, a valid read, no read-only mode, no loading, pending,
        // preparation or held command, and no read gate on the scope.
        return CampaignBuilderView(
            if (authorized) currentScope else null,
            source,
            edit,
            choices,
            loading,
            pending,
            authorized && sourceAdmitted && validRead && !readOnly &&
                !loading && !pending && preparationOwner == null && heldCommand == null &&
                currentScope?.let(readGates::get) == null,
            authorized && sourceAdmitted && source != null && edit != null && edit != CampaignBuilderEdit.from(source),
            authorized && heldCommand != null,
            authorized && currentScope?.let(readGates::get) != null,
            review?.visible,
            error,
            message,
            expired
        )
    }

    // A compare-and-set on the edit: the caller must pass the scope and edit it saw, and the very
    // same source object. Returns false when nothing would change.
    @Synchronized
    fun update(
        token: String,
        expectedScope: CampaignBuilderScope,
        expectedSource: CampaignBuilderDraft,
        expectedEdit: CampaignBuilderEdit,
        next: CampaignBuilderEdit
    ): Boolean {
        if (!view(token).writable || currentScope != expectedScope || source !== expectedSource ||
            edit != expectedEdit || edit == next
        ) return false
        edit = next
        // The revision bump invalidates any prepared review, so a confirm cannot send an edit the
        // user did not review.
        revision++
        review = null
        error = null
        emit()
        return true
    }

    private fun path(id: String): String {
        // The id must start with a letter or digit, followed by up to 199 letters, digits,
        // underscores or hyphens. For example, "abc-1" gives "/api/campaigns/abc-1", while "-x" or
        // an empty id throws, which callers turn into their error text.
        require(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,199}").matches(id))
        return "/api/campaigns/$id"
    }

    // Decides, under the lock, whether a response may be published. A stale caller gets false
    // without publish being called. An invalidated publication ends the session: a terminal is
    // recorded for the current token and epoch, and authorization and reads are dropped. The
    // result is whether that publication is still current.
    private fun admit(
        current: () -> Boolean,
        publish: () -> NativeTeamChatResponsePublication?
    ): Boolean = synchronized(this) {
        if (!current()) return@synchronized false
        val publication = publish() ?: return@synchronized false
        if (publication.invalidated) {
            presentation?.let { terminal = CampaignTerminal(it, viewEpoch, publication) }
            expired = true
            validRead = false
            authorized = false
            readOnly = true
            review = null
            emit()
        }
        publication.current()
    }

    // The first callback argument, which confirm uses as a response status, is ignored here.
    private fun eligibility(current: () -> Boolean) =
        NativeTeamChatResponseEligibility { _, publish -> admit(current, publish) }

    private fun read(path: String, current: () -> Boolean): ApiResponse {
        // Fails fast with an exception instead of issuing a request for work that is already
        // stale.
        check(current())
        return get(path, current, eligibility(current))
    }

    private fun data(response: ApiResponse): JSONObject {
        // Only a 200 status whose body has a Boolean true ok passes; org.json get throws when ok
        // or data is missing.
        require(response.status == 200 && response.body?.get("ok") == true)
        return response.body!!.getJSONObject("data")
    }

    // Checks the campaign belongs to this scope and calls the field helpers, whose return values
    // are unused. The identity is a stable string of id, tenant and createdAt only, so it changes
    // when the campaign is recreated under the same id but not when its name or status changes.
    private fun identity(response: ApiResponse, scope: CampaignBuilderScope): String {
        val campaign = data(response).getJSONObject("campaign")
        require(campaign["id"] == scope.campaignId && campaign["tenantId"] == scope.workspaceId)
        campaignDate(campaign["createdAt"])
        campaignText(campaign["name"])
        campaignText(campaign["status"])
        for (key in listOf("senderDefault", "listId", "workflowDefinitionId")) {
            campaignNullable(campaign[key]) { campaignText(it) }
        }
        campaignNullable(campaign["archivedAt"], ::campaignDate)
        return campaignStable(JSONObject(mapOf(
            "id" to scope.campaignId,
            "tenantId" to scope.workspaceId,
            "createdAt" to campaign["createdAt"]
        )))
    }

    private fun requireIdentity(
        response: ApiResponse,
        scope: CampaignBuilderScope,
        expected: String,
        current: () -> Boolean
    ) {
        // On a mismatch the admitted source is withdrawn when the caller is still current, and an
        // IllegalStateException is thrown either way.
        val actual = identity(response, scope)
        if (actual != expected) {
            synchronized(this) {
                if (current()) {
                    validRead = false
                    sourceAdmitted = false
                    emit()
                }
            }
            error("Campaign creation changed during the source read. Read and review its actual creation before editing.")
        }
    }

    // Reads assignees, workflows and saved lists in turn through the same guard. Each list needs
    // unique ids and a bounded row count: 10,000 for assignees and workflows, 100 for lists. The
    // assignee response must name the actor as the current user. The validated arrays are kept as
    // raw JSON strings.
    private fun options(current: () -> Boolean, actor: String): CampaignBuilderChoices {
        val assignee = data(read("/api/tasks/assignees", current))
        campaignExact(assignee, setOf("items", "currentUserId"))
        require(assignee["currentUserId"] == actor)
        val items = campaignRows(assignee["items"], 10_000) { row ->
            campaignExact(row, setOf("id", "name", "email"))
            campaignText(row["id"], 200, false)
            campaignNullable(row["name"]) { campaignText(it, 200) }
            campaignNullable(row["email"]) { campaignText(it, 320) }
        }
        require(items.map { it.getString("id") }.distinct().size == items.size)
        val workflowData = data(read("/api/workflows", current))
        campaignExact(workflowData, setOf("workflows"))
        val workflows = campaignRows(workflowData["workflows"], 10_000) { row ->
            campaignExact(row, setOf("id", "key", "name", "status", "activeRevisionId", "version", "updatedAt"))
            for (key in listOf("id", "name")) campaignText(row[key], 200, false)
            campaignText(row["key"], 120, false)
            campaignText(row["status"], 80, false)
            campaignWhole(row["version"])
            campaignNullable(row["activeRevisionId"]) { campaignText(it, 200, false) }
            campaignText(row["updatedAt"], 100)
        }
        require(workflows.map { it.getString("id") }.distinct().size == workflows.size)
        val listData = data(read("/api/lists/saved?detail=true&limit=100", current))
        campaignExact(listData, setOf("lists", "total"))
        val total = campaignWhole(listData["total"])
        val lists = campaignRows(listData["lists"], 100) { row ->
            campaignExact(row, setOf("id", "name", "entity", "version", "memberCount", "needsFilterRepair"))
            campaignText(row["id"], 200, false)
            campaignText(row["name"])
            campaignText(row["entity"], 200, false)
            campaignWhole(row["version"])
            campaignWhole(row["memberCount"])
            require(row["needsFilterRepair"] is Boolean)
        }
        // The list total may exceed the rows returned: a total of 250 with 100 rows passes, but 50
        // with 100 rows fails.
        require(total >= lists.size && lists.map { it.getString("id") }.distinct().size == lists.size)
        return CampaignBuilderChoices(
            people = assignee.getJSONArray("items").toString(),
            sequences = workflowData.getJSONArray("workflows").toString(),
            lists = listData.getJSONArray("lists").toString(),
            listTotal = total
        )
    }

    // With actor null, any actor is accepted, as load's first call does. requireWrite rejects a
    // support session, which confirm uses. On failure a still-current caller bumps accessEpoch,
    // drops authorization, and marks the session expired only for 401, before the exception is
    // thrown.
    private fun authority(
        workspace: String,
        actor: String?,
        current: () -> Boolean,
        requireWrite: Boolean
    ): NativeWorkspaceAuthority {
        val response = read("/api/auth/me", current)
        val value = nativeWorkspaceAuthority(response, workspace, actor)
        if (value == null || (requireWrite && value.supportActive)) {
            synchronized(this) {
                if (current()) {
                    accessEpoch++
                    validRead = false
                    readOnly = true
                    authorized = false
                    review = null
                    expired = response.status == 401
                    emit()
                }
            }
            error("Active membership in the original campaign workspace could not be confirmed.")
        }
        // Rechecked because the request ran outside the lock and the view may have moved on
        // meanwhile.
        check(current())
        return value
    }

    // Reads the campaign in phases outside the lock and commits everything in one synchronized
    // block at the end. A call returns silently if the token is not shown, another load or send is
    // running, or a preparation is reserved.
    fun load(
        token: String,
        workspace: String,
        campaignId: String,
        discard: Boolean = false
    ) {
        // Captured before taking the lock, so the whole load runs against one lifetime, which
        // becomes the session lifetime on commit.
        val capturedLifetime = captureLifetime()
        val epoch = synchronized(this) {
            if (!shown(token) || pending || loading || preparationOwner != null) return
            // Bumping the epoch invalidates the guard of any earlier load for this token.
            viewEpoch++
            loading = true
            validRead = false
            authorized = false
            sourceAdmitted = false
            terminal = null
            review = null
            error = null
            emit()
            viewEpoch
        }
        val guard = {
            synchronized(this) {
                shown(token) && viewEpoch == epoch && capturedLifetime()
            }
        }
        try {
            val authorityValue = authority(workspace, null, guard, false)
            // Reuses the current scope only if environment, workspace, actor and campaign all
            // match and the stored lifetime is live; otherwise a new scope is made with the next
            // generation. The generation is consumed even if the load later fails.
            val scope = synchronized(this) {
                val current = currentScope
                if (current == null || current.environment != environment ||
                    current.workspaceId != workspace ||
                    current.actorId != authorityValue.actorId ||
                    current.campaignId != campaignId || !lifetime()
                ) CampaignBuilderScope(environment, workspace, authorityValue.actorId, campaignId, ++generation)
                else current
            }
            synchronized(this) {
                // Only a reused scope equals currentScope here, so a first or changed scope stays
                // unauthorized until the commit.
                if (guard() && currentScope == scope && lifetime()) {
                    authorized = true
                    readOnly = authorityValue.supportActive
                    emit()
                }
            }
            val firstIdentity = identity(read(path(campaignId), guard), scope)
            synchronized(this) {
                if (guard() && currentScope == scope && lifetime()) {
                    authorized = true
                    // A source read under a different identity stays hidden by view until the
                    // commit sets sourceAdmitted.
                    sourceAdmitted = identity == firstIdentity
                    readOnly = authorityValue.supportActive
                    emit()
                }
            }
            val builder = read("${path(campaignId)}/builder", guard)
            val draft = parseCampaignBuilder(builder.body, campaignId).takeIf { builder.status == 200 }
                ?: error("Unreadable campaign builder. No fields were changed.")
            val selected = options(guard, scope.actorId)
            // Rereads the campaign after the builder and option reads, so a campaign recreated
            // mid-load fails instead of mixing two creations.
            requireIdentity(read(path(campaignId), guard), scope, firstIdentity, guard)
            val settledAuthority = authority(workspace, scope.actorId, guard, false)
            synchronized(this) {
                check(guard())
                val currentScope = currentScope
                val currentIdentity = identity
                val priorSource = source
                val gate = readGates[scope]
                // A gate with no identity, such as a release of a missing campaign, accepts any
                // creation; otherwise the creation must match.
                require(gate?.identity == null || firstIdentity == gate.identity) {
                    "Campaign creation changed. Review an explicit tracking release before adopting it."
                }
                // After an acknowledged save the read must not be older than the receipt. With
                // receipt version 7, draft version 6 fails, version 7 passes only with the same
                // baseline, and version 8 passes.
                gate?.receipt?.let { receipt ->
                    require(draft.version >= receipt.version)
                    require(draft.version > receipt.version ||
                        draft.baseline() == receipt.baseline())
                }
                this.currentScope = scope
                lifetime = capturedLifetime
                identity = firstIdentity
                source = draft
                this.choices = selected
                // Edits kept across a preparation survive a new generation of the same scope.
                val retained = preparationReturn?.takeIf {
                    it.scope.copy(generation = scope.generation) == scope &&
                        it.identity == firstIdentity && it.source === priorSource &&
                        it.edit == edit && it.lifetime()
                }
                // The edit is reset to the saved draft when discard is asked, when the creation
                // changed, or when no edit exists. It is also reset when the scope or the saved
                // baseline changed, unless a retained preparation return vouches for the edit.
                if (discard || currentScope != scope && retained == null ||
                    currentIdentity != firstIdentity ||
                    priorSource?.baseline() != draft.baseline() && retained == null ||
                    edit == null
                ) edit = CampaignBuilderEdit.from(draft)
                if (retained != null) {
                    preparationReturn = null
                    message = "Your unsent builder fields were retained after preparation. Review them against the current saved source."
                }
                // This read satisfied the scope's gate, so it is lifted.
                readGates.remove(scope)
                validRead = true
                authorized = true
                sourceAdmitted = true
                readOnly = settledAuthority.supportActive
                // Bumping the revision invalidates any review prepared against the previous
                // source.
                revision++
                message = when {
                    held[scope] != null -> "An original request is still unconfirmed. Recover it before another change."
                    retained != null -> "Your unsent builder fields were retained after preparation. Review them against the current saved source."
                    else -> null
                }
                loading = false
                expired = false
                emit()
            }
        } catch (failure: Exception) {
            // Failures of stale work are not reported; only a load whose guard still holds shows
            // its error.
            synchronized(this) {
                if (guard()) {
                    loading = false
                    error = failure.message ?: "The original campaign could not be read."
                    emit()
                }
            }
        } finally {
            synchronized(this) {
                // Only the load that owns the current epoch clears loading; a newer load keeps its
                // own flag.
                if (viewEpoch == epoch) {
                    loading = false
                    emit()
                }
            }
        }
    }

    // Freezes the current edit into a command with a fresh key and a stable payload. It stores the
    // command in a review hold tied to the current revision and returns what the user will
    // confirm. Any failure becomes the error text and a null result.
    @Synchronized
    fun prepareSave(token: String): CampaignBuilderReview? {
        return runCatching {
            check(view(token).writable)
            val scope = currentScope!!
            val base = source!!
            val current = edit!!
            val payload = campaignStable(campaignBuilderPayload(base, current))
            val mapping = identity!!
            val key = uuid()
            val command = CampaignCommand(
                scope, base, mapping, key, payload, lifetime
            )
            val visible = buildString {
                appendLine("Sender: ${current.sender.ifEmpty { "preserve ${base.sender}" }}")
                appendLine("Step: ${current.step}; recipients: ${current.recipientMode}")
                // The summary shows at most 500 characters of recipient input and 2,000 of body;
                // the command carries the full payload.
                appendLine("Recipient input (${current.recipientInput.length} characters): ${current.recipientInput.take(500)}")
                appendLine("Subject: ${current.subject}")
                appendLine("Body (${current.body.length} characters): ${current.body.take(2_000)}")
                // Counts the steps array of the orchestration JSON, and the canvas nodes array
                // when a canvas exists, otherwise 0.
                appendLine("Orchestration: ${JSONObject(current.orchestration).getJSONArray("steps").length()} ordered steps; audience policy and ${current.canvas?.let { JSONObject(it).getJSONArray("nodes").length() } ?: 0} canvas nodes.")
                append("Long text is abbreviated here; the complete reviewed fields are retained. Saving does not send or activate anything.")
            }
            CampaignBuilderReview(
                token = uuid(),
                kind = "save",
                sourceVersion = base.version,
                sourceName = campaignTrim(current.name),
                summary = visible
            ).also {
                review = CampaignReviewHold(it, revision, command)
                emit()
            }
        }.onFailure {
            error = it.message ?: "Review the draft fields."
            emit()
        }.getOrNull()
    }

    // Passing release as true throws, so release reviews come only from prepareRelease. Otherwise
    // this returns a replay review of the scope's held command with its original key and payload,
    // or null when the session is busy or nothing is held.
    @Synchronized
    fun prepareRecovery(token: String, release: Boolean): CampaignBuilderReview? {
        require(!release) {
            "Tracking release requires a fresh versioned source review."
        }
        if (!shown(token) || !lifetime() || !authorized || pending ||
            loading || preparationOwner != null
        ) return null
        val scope = currentScope ?: return null
        val command = held[scope] ?: return null
        val visible = if (release) {
            "Release local tracking only. The original request may already have committed. A fresh read is required before another save."
        } else {
            "Resend the exact retained original request and key. Current edits cannot replace it."
        }
        return CampaignBuilderReview(
            token = uuid(),
            kind = if (release) "release" else "replay",
            sourceVersion = command.source.version,
            sourceName = command.source.name,
            summary = visible
        ).also {
            review = CampaignReviewHold(it, revision, command)
            emit()
        }
    }

    // Checks whether a held or gated command's outcome can be set aside: it reads authority, the
    // campaign and its builder, then rereads to confirm nothing moved. On success it stores a
    // release review that carries the identity it observed.
    fun prepareRelease(token: String) {
        val (command, epoch, access) = synchronized(this) {
            if (!shown(token) || !lifetime() || !authorized || pending ||
                loading || preparationOwner != null
            ) return
            val scope = currentScope ?: return
            // A held command takes precedence over the command of an existing read gate.
            val pending = held[scope] ?: readGates[scope]?.command ?: return
            loading = true
            review = null
            error = null
            emit()
            Triple(pending, viewEpoch, accessEpoch)
        }
        // Also requires the command to still be held or gating its scope, so a confirmed release
        // or acknowledged save ends this work.
        val guard = {
            synchronized(this) {
                shown(token) && viewEpoch == epoch && accessEpoch == access &&
                    currentScope == command.scope && command.lifetime() &&
                    (held[command.scope] === command || readGates[command.scope]?.command === command)
            }
        }
        try {
            authority(command.scope.workspaceId, command.scope.actorId, guard, false)
            val response = read(path(command.scope.campaignId), guard)
            // The campaign counts as missing only for 404 with a not_found error code, compared
            // without case.
            val missing = response.status == 404 && response.errorCode.equals("not_found", true)
            var differentCreation = false
            var version: Long? = null
            val settledIdentity = if (missing) null else identity(response, command.scope)
            if (!missing) {
                differentCreation = settledIdentity != command.identity
                val builder = read("${path(command.scope.campaignId)}/builder", guard)
                version = parseCampaignBuilder(builder.body, command.scope.campaignId)
                    .takeIf { builder.status == 200 }
                    ?.version ?: error("Unreadable current builder; retain the original request.")
                // On the same creation, the version must have moved past the command's source:
                // with source version 5, a current version of 5 fails and 6 passes.
                require(differentCreation || version > command.source.version) {
                    "The source version has not advanced. Retain or exactly replay the original request."
                }
            }
            authority(command.scope.workspaceId, command.scope.actorId, guard, false)
            val later = read(path(command.scope.campaignId), guard)
            // The reread must show the same state: still missing, or the same creation that was
            // seen first.
            if (missing) require(later.status == 404 && later.errorCode.equals("not_found", true)) {
                "The source changed during tracking review. Read it again."
            } else requireIdentity(later, command.scope, settledIdentity!!, guard)
            synchronized(this) {
                check(guard())
                loading = false
                val safeVisible = when {
                    missing -> "Current source: confirmed absent."
                    differentCreation -> "Current source: a different campaign creation, version $version."
                    else -> "Current source: version $version."
                } + " This does not prove the original save outcome. Release local tracking only; its original request may still finish. Another fresh read of this reviewed creation is required before a new save."
                // The release review records the observed identity, null when missing; confirming
                // it copies that identity into the read gate, which the next load compares
                // against.
                review = CampaignReviewHold(
                    CampaignBuilderReview(uuid(), "release", command.source.version, command.source.name, safeVisible),
                    revision,
                    command,
                    settledIdentity
                )
                emit()
            }
        } catch (failure: Exception) {
            synchronized(this) {
                if (guard()) {
                    loading = false
                    error = failure.message ?: "Keep the original request."
                    emit()
                }
            }
        } finally {
            synchronized(this) {
                if (viewEpoch == epoch) {
                    loading = false
                    emit()
                }
            }
        }
    }

    @Synchronized
    fun cancelReview(token: String) {
        // Refused while a send is pending, because confirm's guard requires the review to stay the
        // one it is sending.
        if (!shown(token) || pending) return
        review = null
        emit()
    }

    // Resets the edit to the saved source under the same compare-and-set rules as update, but it
    // needs no writable view, so it also works while read-only or while a command is held.
    @Synchronized
    fun discardLocalDraft(
        token: String,
        expectedScope: CampaignBuilderScope,
        expectedSource: CampaignBuilderDraft,
        expectedEdit: CampaignBuilderEdit
    ): Boolean {
        if (!shown(token) || !lifetime() || !authorized || pending ||
            preparationOwner != null || currentScope != expectedScope ||
            source !== expectedSource || edit != expectedEdit
        ) return false
        edit = CampaignBuilderEdit.from(expectedSource)
        revision++
        review = null
        emit()
        return true
    }

    // Runs a reviewed action. A release only moves its command into a read gate, with no request.
    // A save or replay is sent with patch after rechecking authority and identity. The review
    // token and revision must match the stored hold, so any edit or reload since review makes this
    // call return silently.
    fun confirm(token: String, reviewToken: String) {
        val (hold, epoch, access) = synchronized(this) {
            val held = review ?: return
            if (held.visible.token != reviewToken || held.revision != revision) return
            if (!shown(token) || !lifetime() || loading || pending || preparationOwner != null ||
                held.command.scope != currentScope
            ) return
            when (held.visible.kind) {
                "save" -> {
                    // A save needs a writable view and no command already held for its scope.
                    if (!view(token).writable || held.command.scope in this.held) return
                }
                "release" -> {
                    val command = held.command
                    // Releasing turns tracking of the command into a read gate carrying the
                    // reviewed identity and no receipt, so the next load accepts any later version
                    // of that creation.
                    if (this.held[command.scope] !== command && readGates[command.scope]?.command !== command) return
                    this.held.remove(command.scope)
                    readGates[command.scope] = CampaignReadGate(command, held.releaseIdentity, null)
                    review = null
                    validRead = false
                    sourceAdmitted = false
                    message = "Tracking released; original outcome is unknown. Read the source again."
                    emit()
                    return
                }
                "replay" -> if (held.command !== this.held[held.command.scope]) return
            }
            pending = true
            error = null
            emit()
            Triple(held, viewEpoch, accessEpoch)
        }
        val command = hold.command
        // Fails as soon as the view, access, scope or lifetime changes, or the review hold is
        // cleared or replaced.
        val guard = {
            synchronized(this) {
                shown(token) && viewEpoch == epoch && accessEpoch == access &&
                    currentScope == command.scope && command.lifetime() && review === hold
            }
        }
        var sent = false
        try {
            // requireWrite rejects support sessions, so only a write-capable actor sends.
            authority(command.scope.workspaceId, command.scope.actorId, guard, true)
            requireIdentity(read(path(command.scope.campaignId), guard), command.scope, command.identity, guard)
            // Only a new save compares baselines; a replay skips this because the original may
            // already have changed the saved builder.
            if (hold.visible.kind == "save") {
                val builder = read("${path(command.scope.campaignId)}/builder", guard)
                val current = parseCampaignBuilder(builder.body, command.scope.campaignId)
                    .takeIf { builder.status == 200 }
                    ?: error("Unreadable original builder")
                require(current.baseline() == command.source.baseline()) {
                    "The campaign changed. Refresh and review before saving."
                }
            }
            authority(command.scope.workspaceId, command.scope.actorId, guard, true)
            requireIdentity(read(path(command.scope.campaignId), guard), command.scope, command.identity, guard)
            synchronized(this) {
                check(guard())
                if (hold.visible.kind == "save") {
                    // Allows at most 16 held commands across scopes, counting this one.
                    require(held.size < 16)
                    held[command.scope] = command
                }
            }
            // Still tracking this exact command, even after the view moved on.
            val retirement = {
                synchronized(this) {
                    command.lifetime() && currentScope == command.scope &&
                        accessEpoch == access && held[command.scope] === command
                }
            }
            // Marks the command sent only while the guard holds and the command is still held;
            // patch receives this as its fifth argument.
            val markSent = {
                synchronized(this) {
                    if (!guard() || held[command.scope] !== command) false
                    else {
                        command.sent = true
                        sent = true
                        true
                    }
                }
            }
            // The response counts as eligible, and is accepted, when the guard still holds, or
            // after the command was sent and is still tracked. Eligibility also needs status 200
            // in that case, and acceptance needs a valid applied receipt.
            val response = patch(
                "${path(command.scope.campaignId)}/builder", command.body, command.key, guard, markSent,
                NativeTeamChatResponseEligibility { status, publish ->
                    admit({ guard() || status == 200 && sent && retirement() }, publish)
                },
                { response ->
                    guard() || sent && retirement() &&
                        campaignAppliedReceipt(response, command.source, JSONObject(command.body)) != null
                }
            )
            val receipt = campaignAppliedReceipt(response, command.source, JSONObject(command.body))
            synchronized(this) {
                // An applied receipt moves the command from held into a read gate with that
                // receipt, so the next load must reach its version.
                if (sent && retirement() && receipt != null) {
                    held.remove(command.scope)
                    command.receipt = receipt
                    readGates[command.scope] = CampaignReadGate(command, command.identity, receipt)
                }
                // View messages change only if this send still owns the view; otherwise only the
                // tracking above is updated.
                if (guard()) {
                    review = null
                    validRead = false
                    val acknowledged = receipt != null && readGates[command.scope]?.command === command
                    if (acknowledged) {
                        message = "Draft save acknowledged. Read the current builder before editing again."
                    } else {
                        // 401 or 403 invalidates access and drops authorization; only 401 marks
                        // the session expired.
                        if (response.status in setOf(401, 403)) {
                            accessEpoch++
                            readOnly = true
                            authorized = false
                            expired = response.status == 401
                        }
                        error = "The original save is unconfirmed. Its exact request is retained."
                    }
                    emit()
                }
            }
        } catch (failure: Exception) {
            synchronized(this) {
                // A stale send's failure is not reported; the command's held entry is left to the
                // finally block.
                if (guard()) {
                    error = failure.message ?: "The original save is unconfirmed."
                    review = null
                    emit()
                }
            }
        } finally {
            synchronized(this) {
                // A save that markSent never marked is dropped from held, so only commands marked
                // sent remain for recovery; replays stay held. pending is cleared even for a stale
                // send.
                if (!sent && hold.visible.kind == "save" && held[command.scope] === command) held.remove(command.scope)
                pending = false
                emit()
            }
        }
    }
}
