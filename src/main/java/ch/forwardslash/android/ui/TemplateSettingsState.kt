/*
 * Holds the UI state of a template settings screen in one plain class, with most fields backed by
 * Compose snapshot state so that assigning them recomposes any composable that reads them.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import ch.forwardslash.android.data.NativeTemplateCommand
import ch.forwardslash.android.data.NativeTemplateDraft
import ch.forwardslash.android.data.NativeTemplateItem
import ch.forwardslash.android.data.NativeTemplatePreview
import ch.forwardslash.android.data.NativeTemplateReview

class TemplateSettingsState {
    /**
     * Starts null, which is distinct from an empty list, until a value is assigned.
     */
    var items by mutableStateOf<List<NativeTemplateItem>?>(null)
    var fresh by mutableStateOf(false)
    var authorized by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var pending by mutableStateOf<NativeTemplateCommand?>(null)
    var reviewed by mutableStateOf<NativeTemplateReview?>(null)
    var draft by mutableStateOf<NativeTemplateDraft?>(null)
    /**
     * TextFieldValue keeps the selection and composition range along with the text.
     */
    var bodyValue by mutableStateOf(TextFieldValue())
    var kind by mutableStateOf("all")
    var query by mutableStateOf("")
    var preview by mutableStateOf<NativeTemplatePreview?>(null)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * Plain fields rather than snapshot state, so changing them causes no recomposition.
     */
    var visible = false
    var visibilityGeneration = 0L
}
