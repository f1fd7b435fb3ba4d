/*
 * Renders one saved contact channel inside a card's column: its input text, an optional normalized
 * value, a summary line, and two rows of text buttons. The instance carries the channel row, the
 * shared channel state, the contact id, the kind string and two MutableState holders, and hands
 * all six to each button's action object. Each action is built once, cached in the composition,
 * and rebuilt only when the state instance, contact id, kind or row changes. The layout is one
 * column node holding two row nodes, each opened with startReusableNode and closed with endNode in
 * strict nesting order, with source markers balanced around them.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.TextUnit
import ch.forwardslash.android.data.NativeContactChannel

/**
 * Fields are fixed per instance, so showing another row, contact or kind needs a new instance;
 * every button reads the same state and contact id.
 */
internal class ChannelRowContent(
    private val row: NativeContactChannel,
    private val state: NativeContactChannelState,
    private val contactId: String,
    private val kind: String,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorKeyDelegate: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(cardScope: ColumnScope, composer: Composer, changed: Int) {
    sourceInformation(composer, "C122@11227L728:NativeContactChannelsScreen.kt#a71vsw")
    // Under mask 0x11 the change bits decide skipping: changed = 16 gives 16, and the body is
    // skipped if the composer allows it; changed = 17 gives 17, and the body always runs.
    if (changed and 0x11 != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            937881087,
            changed,
            -1,
            "ch.forwardslash.android.ui.NativeContactChannelsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeContactChannelsScreen.kt:122)"
        )
      }
      // Channel details, then a row with edit / make-primary and a row with two further actions.
      sourceInformationMarkerStart(
          composer,
          1341605231,
          "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
      )
      val columnModifier: Modifier = Modifier
      // Top arrangement with start alignment stacks the children from the card's top-left edge;
      // the policy is obtained with the composer passed in.
      val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
      sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
      // This hash identifies the current position in the composition; it is compared with a
      // remembered copy further down so the node only receives it when it differs.
      val columnKeyHash = composer.compositeKeyHashCode.hashCode()
      val columnLocals = composer.currentCompositionLocalMap
      val columnMaterialized = composer.materializeModifier(columnModifier)
      val columnFactory = ComposeUiNode.Constructor
      sourceInformationMarkerStart(
          composer,
          -553112988,
          "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
      )
      // Nodes can only be emitted under a Compose applier; otherwise invalidApplier is raised
      // before any node is touched.
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // On first composition a fresh UI node is built from the factory; on later passes the node
      // already at this slot is reused and the setters below update it in place.
      if (composer.inserting) {
        composer.createNode(columnFactory)
      } else {
        composer.useNode()
      }
      val columnUpdater = Updater<ComposeUiNode>(composer)
      // Updater.set writes the measure policy and the resolved composition locals to the node only
      // when inserting or when the value differs from the one last written.
      columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
      columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
      val setColumnKeyHash = ComposeUiNode.SetCompositeKeyHash
      // The key hash is pushed only on insertion or when it differs from the remembered one: a
      // remembered 42 and a new 42 skip the apply, while a new 43 is stored and applied.
      if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
        composer.updateRememberedValue(columnKeyHash)
        composer.apply(columnKeyHash, setColumnKeyHash)
      }
      // The modifier was resolved against the composition before the node was entered, and is
      // written after the policy and locals.
      columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
      sourceInformationMarkerStart(
          composer,
          -140432791,
          "C123@11256L15,124@11371L118,125@11510L207,126@11738L199:NativeContactChannelsScreen.kt#a71vsw"
      )
      // The raw input text always comes first in the column, whatever the other fields hold.
      Text(
          row.input,
          null,
          Color.Unspecified,
          null,
          TextUnit.Unspecified,
          null,
          null,
          null,
          TextUnit.Unspecified,
          null,
          null,
          TextUnit.Unspecified,
          0,
          false,
          0,
          0,
          null,
          null,
          composer,
          0,
          0,
          262142
      )
      // This replace group wraps the optional normalized line, so the slots after it keep the same
      // positions whether or not the line is emitted.
      composer.startReplaceGroup(134017182)
      sourceInformation(composer, "123@11318L32")
      // Shown only when a raw form exists and differs from the stored value: raw "079 123" with
      // value "+4179123" adds "Normalized: +4179123"; a null raw or equal strings add nothing.
      if (row.raw != null && row.raw != row.value) {
        Text(
            "Normalized: ${row.value}",
            null,
            Color.Unspecified,
            null,
            TextUnit.Unspecified,
            null,
            null,
            null,
            TextUnit.Unspecified,
            null,
            null,
            TextUnit.Unspecified,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            262142
        )
      }
      composer.endReplaceGroup()
      // Nulls fall back to fixed words: type null, primary true, status "ok" gives "No type ·
      // Primary · ok"; type "home", primary false, status null gives "home · Secondary · No saved
      // status".
      Text(
          "${row.type ?: "No type"} · ${if (row.primary) "Primary" else "Secondary"} · ${row.status ?: "No saved status"}",
          null,
          Color.Unspecified,
          null,
          TextUnit.Unspecified,
          null,
          null,
          null,
          TextUnit.Unspecified,
          null,
          null,
          TextUnit.Unspecified,
          0,
          false,
          0,
          0,
          null,
          null,
          composer,
          0,
          0,
          262142
      )
      sourceInformationMarkerStart(
          composer,
          844473419,
          "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
      )
      val firstRowModifier: Modifier = Modifier
      // Start arrangement with top alignment places the buttons left to right along the row's top
      // edge.
      val firstRowPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
      sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
      val firstRowKeyHash = composer.compositeKeyHashCode.hashCode()
      val firstRowLocals = composer.currentCompositionLocalMap
      val firstRowMaterialized = composer.materializeModifier(firstRowModifier)
      val firstRowFactory = ComposeUiNode.Constructor
      sourceInformationMarkerStart(
          composer,
          -553112988,
          "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
      )
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(firstRowFactory)
      } else {
        composer.useNode()
      }
      val firstRowUpdater = Updater<ComposeUiNode>(composer)
      firstRowUpdater.set(firstRowPolicy, ComposeUiNode.SetMeasurePolicy)
      firstRowUpdater.set(firstRowLocals, ComposeUiNode.SetResolvedCompositionLocals)
      val setFirstRowKeyHash = ComposeUiNode.SetCompositeKeyHash
      if (composer.inserting || composer.rememberedValue() != firstRowKeyHash) {
        composer.updateRememberedValue(firstRowKeyHash)
        composer.apply(firstRowKeyHash, setFirstRowKeyHash)
      }
      firstRowUpdater.set(firstRowMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
      sourceInformationMarkerStart(
          composer,
          -1623855380,
          "C125@11555L27,125@11516L84:NativeContactChannelsScreen.kt#a71vsw"
      )
      // The idle check on the shared state is evaluated on every pass, so the enabled flag follows
      // the state even when the cached action is reused.
      val editEnabled = `NativeContactChannelsScreen$idle`(state)
      composer.startReplaceGroup(-1437854677)
      sourceInformation(composer, "CC(remember):NativeContactChannelsScreen.kt#9igjgp")
      // Using `or` instead of `||` makes all four checks run, since each one reads and updates its
      // own slot; short-circuiting would leave the later slots stale. The state is compared by
      // instance, the other three by equality.
      val editInvalid =
          composer.changedInstance(state) or composer.changed(contactId) or composer.changed(kind) or composer.changed(row)
      val editRemembered = composer.rememberedValue()
      // The cached action is reused unless an input changed or the slot is still empty on first
      // composition; otherwise a new edit action is stored in the slot and returned. The two
      // MutableState holders are passed in but are not among the compared inputs.
      val onEdit = (if (!editInvalid && editRemembered !== Composer.Companion.Empty) editRemembered else {
        val action = ChannelEditAction(
            kind,
            row,
            state,
            contactId,
            editorRevisionDelegate,
            editorKeyDelegate
        )
        composer.updateRememberedValue(action)
        action
      }) as Function0<Unit>
      composer.endReplaceGroup()
      // The button stays disabled while the idle check is false; when enabled, a click runs the
      // cached action.
      TextButton(
          onEdit,
          null,
          editEnabled,
          null,
          null,
          null,
          null,
          null,
          null,
          `ComposableSingletons$NativeContactChannelsScreenKt`.`lambda-6`,
          composer,
          0x30000000,
          0x1fa
      )
      // This replace group keeps slot positions stable whether the make-primary button is present
      // or absent.
      composer.startReplaceGroup(-1437853087)
      sourceInformation(composer, "125@11659L30,125@11620L95")
      // A primary row gets no make-primary button: with primary true nothing is emitted here and
      // the first row holds only the edit button.
      if (!row.primary) {
        val makePrimaryEnabled = `NativeContactChannelsScreen$idle`(state)
        composer.startReplaceGroup(-1437851346)
        sourceInformation(composer, "CC(remember):NativeContactChannelsScreen.kt#9igjgp")
        // Same four inputs as the edit action, so both cached actions are rebuilt on the same
        // changes.
        val makePrimaryInvalid =
            composer.changedInstance(state) or composer.changed(contactId) or composer.changed(kind) or composer.changed(row)
        val makePrimaryRemembered = composer.rememberedValue()
        val onMakePrimary =
            (if (!makePrimaryInvalid && makePrimaryRemembered !== Composer.Companion.Empty) makePrimaryRemembered else {
              val action = ChannelMakePrimaryAction(
                  kind,
                  row,
                  state,
                  contactId,
                  editorRevisionDelegate,
                  editorKeyDelegate
              )
              composer.updateRememberedValue(action)
              action
            }) as Function0<Unit>
        composer.endReplaceGroup()
        val makePrimaryContent = `ComposableSingletons$NativeContactChannelsScreenKt`.`lambda-7`
        TextButton(
            onMakePrimary,
            null,
            makePrimaryEnabled,
            null,
            null,
            null,
            null,
            null,
            null,
            makePrimaryContent,
            composer,
            0x30000000,
            0x1fa
        )
      }
      composer.endReplaceGroup()
      // Closing mirrors opening: the two content markers end, then the row node, then the
      // ReusableComposeNode, Layout and Row markers; any imbalance would break the group structure
      // that later passes rely on.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(
          composer,
          844473419,
          "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
      )
      val secondRowModifier: Modifier = Modifier
      // The second row uses the same start arrangement and top alignment as the first, so its two
      // buttons line up the same way.
      val secondRowPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
      sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
      val secondRowKeyHash = composer.compositeKeyHashCode.hashCode()
      val secondRowLocals = composer.currentCompositionLocalMap
      val secondRowMaterialized = composer.materializeModifier(secondRowModifier)
      val secondRowFactory = ComposeUiNode.Constructor
      sourceInformationMarkerStart(
          composer,
          -553112988,
          "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
      )
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(secondRowFactory)
      } else {
        composer.useNode()
      }
      val secondRowUpdater = Updater<ComposeUiNode>(composer)
      secondRowUpdater.set(secondRowPolicy, ComposeUiNode.SetMeasurePolicy)
      secondRowUpdater.set(secondRowLocals, ComposeUiNode.SetResolvedCompositionLocals)
      val setSecondRowKeyHash = ComposeUiNode.SetCompositeKeyHash
      if (composer.inserting || composer.rememberedValue() != secondRowKeyHash) {
        composer.updateRememberedValue(secondRowKeyHash)
        composer.apply(secondRowKeyHash, setSecondRowKeyHash)
      }
      secondRowUpdater.set(secondRowMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
      sourceInformationMarkerStart(
          composer,
          -1623629452,
          "C126@11783L29,126@11744L101,126@11886L29,126@11847L88:NativeContactChannelsScreen.kt#a71vsw"
      )
      // Both lower buttons use the same enabling check and the same four cache inputs as the
      // buttons above; only the action class and the label content differ.
      val firstActionEnabled = `NativeContactChannelsScreen$idle`(state)
      composer.startReplaceGroup(-1437847379)
      sourceInformation(composer, "CC(remember):NativeContactChannelsScreen.kt#9igjgp")
      val firstActionInvalid =
          composer.changedInstance(state) or composer.changed(contactId) or composer.changed(kind) or composer.changed(row)
      val firstActionRemembered = composer.rememberedValue()
      val onFirstAction =
          (if (!firstActionInvalid && firstActionRemembered !== Composer.Companion.Empty) firstActionRemembered else {
            val action = ChannelLowerRowStartAction(
                kind,
                row,
                state,
                contactId,
                editorRevisionDelegate,
                editorKeyDelegate
            )
            composer.updateRememberedValue(action)
            action
          }) as Function0<Unit>
      composer.endReplaceGroup()
      TextButton(
          onFirstAction,
          null,
          firstActionEnabled,
          null,
          null,
          null,
          null,
          null,
          null,
          `ComposableSingletons$NativeContactChannelsScreenKt`.`lambda-8`,
          composer,
          0x30000000,
          0x1fa
      )
      // The idle check is evaluated again for the second button rather than reusing the first
      // value.
      val secondActionEnabled = `NativeContactChannelsScreen$idle`(state)
      composer.startReplaceGroup(-1437844083)
      sourceInformation(composer, "CC(remember):NativeContactChannelsScreen.kt#9igjgp")
      val secondActionInvalid =
          composer.changedInstance(state) or composer.changed(contactId) or composer.changed(kind) or composer.changed(row)
      val secondActionRemembered = composer.rememberedValue()
      val onSecondAction =
          (if (!secondActionInvalid && secondActionRemembered !== Composer.Companion.Empty) secondActionRemembered else {
            val action = ChannelLowerRowEndAction(
                kind,
                row,
                state,
                contactId,
                editorRevisionDelegate,
                editorKeyDelegate
            )
            composer.updateRememberedValue(action)
            action
          }) as Function0<Unit>
      composer.endReplaceGroup()
      TextButton(
          onSecondAction,
          null,
          secondActionEnabled,
          null,
          null,
          null,
          null,
          null,
          null,
          `ComposableSingletons$NativeContactChannelsScreenKt`.`lambda-9`,
          composer,
          0x30000000,
          0x1fa
      )
      // The second row ends in the same order as the first: two content markers, the node, then
      // its three layout markers.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      // These two ends close the column's content markers opened before the first Text; the column
      // node ends only after both rows because the rows are its children.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      // Trace end runs only while tracing, pairing the start made on entry.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When skipping, the composer keeps what this group emitted last time and none of the fields
      // are read.
      composer.skipToGroupEnd()
    }
  }
}
