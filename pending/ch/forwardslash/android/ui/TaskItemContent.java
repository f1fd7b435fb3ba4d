/*
 * Renders one row of a lazy task list as a four-argument composable. Like the attachment row, it
 * tracks whether the scope and index changed and skips the row when allowed. Otherwise it takes
 * the task at that index, works out whether the button is enabled, and caches an onClick handler
 * keyed on state, presenter, renderGate, render and task. It then draws a TextButton whose label
 * is a TaskLabelContent for the same task and state.
 */
package ch.forwardslash.android.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import ch.forwardslash.android.data.NativeBoardConversationPresentation;
import ch.forwardslash.android.data.NativeBoardConversationRenderGate;
import ch.forwardslash.android.data.NativeBoardTask;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

// Lazy list item: a text button for one task, disabled while the screen is busy, loading or saving.
public final class TaskItemContent implements Function4 {
    private final List<NativeBoardTask> items;
    private final NativeBoardAttachmentsState state;
    private final String presenter;
    private final NativeBoardConversationRenderGate renderGate;
    private final NativeBoardConversationPresentation render;
    private final MutableState saveTicket;
    private final MutableState mounted;

    public TaskItemContent(List<NativeBoardTask> items, NativeBoardAttachmentsState state, String presenter,
            NativeBoardConversationRenderGate renderGate, NativeBoardConversationPresentation render,
            MutableState saveTicket, MutableState mounted) {
        this.items = items;
        this.state = state;
        this.presenter = presenter;
        this.renderGate = renderGate;
        this.render = render;
        this.saveTicket = saveTicket;
        this.mounted = mounted;
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope item, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // The scope bits become 4 if item changed or 2 if not, but only when the caller left them
        // unset.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(item) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // The index bits under 0x30 likewise become 32 when changed and 16 when not.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The row runs unless the masked bits equal 146: item unchanged (2), index unchanged (16),
        // bit 128 set and the lowest bit clear.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // items.get throws for an index past the end of the list, so items must be the list
            // given to the lazy list.
            NativeBoardTask task = items.get(index);
            composer.startReplaceGroup(-421293974);
            ComposerKt.sourceInformation(composer,
                    "C*185@17563L108,185@17673L96,185@17479L290:NativeBoardAttachmentsScreen.kt#a71vsw");
            // The button is enabled only when state is neither busy nor loading and no save ticket
            // is pending. For example, busy false and loading false with a ticket present still
            // gives false.
            boolean enabled = !state.getBusy() && !state.getLoading() && saveTicket.getValue() == null;
            composer.startReplaceGroup(1371885699);
            ComposerKt.sourceInformation(composer, "CC(remember):NativeBoardAttachmentsScreen.kt#9igjgp");
            // Any changed key replaces the handler. Mounted and saveTicket are captured as holders
            // and are not keys.
            boolean invalid = composer.changedInstance(state) | composer.changed(presenter)
                    | composer.changedInstance(renderGate) | composer.changed(render)
                    | composer.changedInstance(task);
            Object rememberedValue = composer.rememberedValue();
            // An empty slot on the first run forces the handler to be created.
            if (invalid || rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = (Function0) new NativeBoardAttachmentsScreenKt$NativeBoardAttachmentsScreen$6$1$5$3$1$1(
                        state, presenter, task, renderGate, render, mounted, saveTicket);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();
            // onClick is the cached handler, so recompositions with unchanged keys keep the same
            // instance.
            ButtonKt.TextButton(onClick, null, enabled, null, null, null, null, null, null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-1998744775, true,
                    new TaskLabelContent(task, state), composer, 54), composer, 805306368, 506);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
