/*
 * Renders one row of a lazy attachment list as a four-argument composable taking the item scope,
 * row index, composer and change flags. invoke records whether the scope and index changed. When
 * the row must run, it looks up the attachment at that index and draws an FsCard whose body is a
 * remembered composable lambda built from the attachment and eight captured screen values. When
 * nothing changed and the composer can skip, the whole row is skipped.
 */
package ch.forwardslash.android.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import ch.forwardslash.android.data.NativeBoardAttachment;
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot;
import ch.forwardslash.android.data.NativeBoardConversationPresentation;
import ch.forwardslash.android.data.NativeBoardConversationRenderGate;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

// Lazy list item: renders one attachment inside a card.
public final class AttachmentItemContent implements Function4 {
    private final List<NativeBoardAttachment> items;
    private final NativeBoardAttachmentsState state;
    private final String presenter;
    private final NativeBoardConversationRenderGate renderGate;
    private final NativeBoardConversationPresentation render;
    private final NativeBoardAttachmentsSnapshot actual;
    private final MutableState mounted;
    private final MutableState saveTicket;
    private final MutableState confirmation;

    public AttachmentItemContent(List<NativeBoardAttachment> items, NativeBoardAttachmentsState state,
            String presenter, NativeBoardConversationRenderGate renderGate,
            NativeBoardConversationPresentation render, NativeBoardAttachmentsSnapshot actual,
            MutableState mounted, MutableState saveTicket, MutableState confirmation) {
        this.items = items;
        this.state = state;
        this.presenter = presenter;
        this.renderGate = renderGate;
        this.render = render;
        this.actual = actual;
        this.mounted = mounted;
        this.saveTicket = saveTicket;
        this.confirmation = confirmation;
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        // Unboxes the index and flags for the typed overload, and always returns Unit.
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope item, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller left the scope bits under mask 6 at zero, the composer is asked whether
        // item changed. The result is marked as 4 for changed or 2 for unchanged.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(item) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // The index bits under 0x30 are handled the same way: 32 when changed, 16 when not.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The row runs unless the masked bits equal 146, which needs item unchanged (2), index
        // unchanged (16), bit 128 set and the lowest bit clear. With item and index unchanged but
        // 128 missing, the row still runs.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // items.get throws for an index outside the list, so items must be the same list the
            // lazy list was given.
            NativeBoardAttachment attachment = items.get(index);
            composer.startReplaceGroup(-945348388);
            ComposerKt.sourceInformation(composer,
                    "C*193@18545L1032,193@18538L1039:NativeBoardAttachmentsScreen.kt#a71vsw");
            CRMComponentsKt.FsCard(null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(748243888, true,
                    new NativeBoardAttachmentsScreenKt$NativeBoardAttachmentsScreen$6$1$9$1(attachment, state,
                    presenter, renderGate, render, actual, mounted, saveTicket, confirmation), composer, 54),
                    composer, 48, 1);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
