/*
 * Builds the confirm TextButton of the review dialog as a two-argument composable function.
 * invoke(Composer, int) either skips when the composer allows it, or caches an onClick lambda in
 * the composer's remembered slot and passes it, with a fixed content lambda, to TextButton. On
 * click, the lambda passes the five captured values to
 * NativeBoardAttachmentsScreenKt.isConfirmationValid and sets confirmation to null only when that
 * returns true.
 */
package ch.forwardslash.android.ui;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import ch.forwardslash.android.data.NativeBoardAttachmentReview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Confirm button of the review dialog; closes the dialog once the pending review is valid.
final class ConfirmTextButton implements Function2 {
    private final NativeBoardAttachmentReview token;
    private final String presenter;
    private final NativeBoardAttachmentsState state;
    private final MutableState<NativeBoardAttachmentReview> confirmation;
    private final MutableState<Boolean> mounted;

    ConfirmTextButton(NativeBoardAttachmentReview token, String presenter, NativeBoardAttachmentsState state,
            MutableState<NativeBoardAttachmentReview> confirmation, MutableState<Boolean> mounted) {
        this.token = token;
        this.presenter = presenter;
        this.state = state;
        this.confirmation = confirmation;
        this.mounted = mounted;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Unboxes the composer and change flags for the typed overload, and always returns Unit.
        invoke((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C205@20642L36,205@20621L77:NativeBoardAttachmentsScreen.kt#a71vsw");
        // The body is skipped only when the lowest two bits of changed are exactly 2 and the
        // composer is skipping. With changed 3 or 0, the button is always rebuilt.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Trace start and end are both guarded by isTraceInProgress, so they stay paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(422663297, changed, -1,
                    "ch.forwardslash.android.ui.NativeBoardAttachmentsScreen.<anonymous>.<anonymous> (NativeBoardAttachmentsScreen.kt:205)");
        }
        composer.startReplaceGroup(-491311459);
        ComposerKt.sourceInformation(composer, "CC(remember):NativeBoardAttachmentsScreen.kt#9igjgp");
        // Only token, presenter and state invalidate the cached handler. Confirmation and mounted
        // are captured as holder objects, so a new value inside them does not rebuild it.
        boolean invalid = composer.changedInstance(token) | composer.changed(presenter) | composer.changedInstance(state);
        // Fields are copied into locals so the lambda captures these references.
        NativeBoardAttachmentReview token = this.token;
        String presenter = this.presenter;
        NativeBoardAttachmentsState state = this.state;
        MutableState<NativeBoardAttachmentReview> confirmation = this.confirmation;
        MutableState<Boolean> mounted = this.mounted;
        Object rememberedValue = composer.rememberedValue();
        // The empty marker means nothing is cached yet, so the handler is created on first
        // composition even when no key changed.
        if (invalid || rememberedValue == Composer.Companion_2.getEmpty()) {
            rememberedValue = (Function0<Unit>) () -> {
                if (NativeBoardAttachmentsScreenKt.isConfirmationValid(token, presenter, state, confirmation,
                        mounted)) {
                    confirmation.setValue(null);
                }
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(rememberedValue);
        }
        Function0 onClick = (Function0) rememberedValue;
        composer.endReplaceGroup();
        ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null,
                ComposableSingletons$NativeBoardAttachmentsScreenKt.INSTANCE.getLambda_12$app_liveRelease(), composer,
                805306368, 510);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
