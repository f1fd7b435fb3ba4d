/*
 * The Pages screen's fixed labels that its fragments call but no file declared (written from their
 * callers: BlockedConfirmDialog, BlockedDismissDialog, CreateDialog, CreateDismissDialog,
 * PageCardContent, PageChoicesPanel, PageWriteLeasePanelContent).
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.PageImageTarget
import ch.forwardslash.android.data.PageLibraryImage

// The fragments named these ComposableSingletons.PagesScreenKt, which is the class the Compose
// compiler itself generates for PagesScreen.kt, so they are held here under another name.
internal object PagesScreenSingletons {
    val lambda_25: @Composable RowScope.() -> Unit = { Text("Release local hold") }
    val lambda_26: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val lambda_29: @Composable RowScope.() -> Unit = { Text("Create") }
    val lambda_30: @Composable RowScope.() -> Unit = { Text("Cancel") }
}

@Composable
internal fun RowScope.PageEditLabel() {
    Text("Edit page")
}

@Composable
internal fun PageImageTargetLabel(target: PageImageTarget) {
    Text(target.label)
}

@Composable
internal fun PageLibraryImageLabel(image: PageLibraryImage) {
    Text(if (image.decorative) "${image.name} (decorative)" else image.name)
}

// Button texts of the retained Page request card.
@Suppress("ClassName")
internal object nativePageBrowserStrings {
    const val ROOT_RECORD_UNKNOWN_WRITE_BARRIER = "Recover the unknown request exactly"
    const val CAPTURE_DISCARD_BEFORE_RESERVATION = "Discard the request that was never sent"
}
