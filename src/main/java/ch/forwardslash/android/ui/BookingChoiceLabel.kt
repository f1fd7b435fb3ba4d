/*
 * Labels a booking choice as its name followed by its id, so name "Room" with id 7 shows "Room
 * (7)".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativePageBookingChoice

@Composable
internal fun RowScope.BookingChoiceLabel(option: NativePageBookingChoice) =
  Text("${option.name} (${option.id})")
