/*
 * Shared spacing and text styles, and the list and detail pieces built on them: record rows,
 * status pills, labelled values, empty states and the loading placeholder.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.forwardslash.android.data.StatusTone

/**
 * Small stateless building blocks for list and detail screens; each draws only from its arguments,
 * the FsColor values and the Material theme. FsRecordRow is the composite piece: a weighted text
 * column, then an FsStatusPill when status is given, then the trailing slot. FsType.Detail is the
 * one shared secondary style, used by the row's meta line, the timeline summary and the skeleton
 * caption, so changing it restyles all three.
 */
object FsSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val xl = 20.dp
}

object FsType {
    val Detail = TextStyle(fontSize = 13.sp, color = FsColor.muted)
}

/**
 * A record in a list: title, then subtitle and meta lines, with an optional status pill and
 * trailing controls. It is clickable only when onClick is given, and stays at least 48 dp high.
 */
@Composable
fun FsRecordRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    meta: String? = null,
    status: String? = null,
    statusTone: StatusTone = StatusTone.Grey,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The clickable modifier comes before the padding, so taps and the ripple cover the padded
    // area; with onClick null the row gets no click handling at all.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = fsPadding() / 2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weighted column takes whatever width is left after the pill and trailing content, so
        // a long title wraps rather than pushing them off the row.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, color = FsColor.muted) }
            // Unlike subtitle, meta is drawn whenever it is non-null, even if blank.
            meta?.let { Text(it, style = FsType.Detail) }
        }
        status?.let { FsStatusPill(it, statusTone) }
        trailing?.invoke()
    }
}

@Composable
fun FsStatusPill(text: String, tone: StatusTone) {
    // The when must cover every StatusTone, so a new tone needs a branch here; the last three
    // pairs are literal colours, not FsColor entries.
    val (color, background) = when (tone) {
        StatusTone.Grey -> FsColor.statusGreyText to FsColor.statusPill
        StatusTone.Indigo -> FsColor.statusIndigoText to FsColor.statusIndigoBackground
        StatusTone.Red -> FsColor.error to FsColor.errorSoft
        StatusTone.Green -> Color(0xFF15803D) to Color(0xFFDCFCE7)
        StatusTone.Amber -> Color(0xFFB45309) to Color(0xFFFEF3C7)
        StatusTone.Blue -> Color(0xFF1D4ED8) to Color(0xFFDBEAFE)
    }
    // RoundedCornerShape(50) is a percentage, giving fully round ends; background is applied
    // before padding so the fill includes the padding.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.background(background, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
fun FsLabeledValue(label: String, value: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The fixed 112 dp label width lines values up when several of these rows are stacked; a
        // null value shows as empty text beside the label.
        Text(label, color = FsColor.muted, modifier = Modifier.width(112.dp))
        Text(value.orEmpty())
    }
}

@Composable
fun FsActivityTimelineHeader(title: String, summary: String?, body: String? = null) {
    Text(title, fontWeight = FontWeight.SemiBold)
    // As in FsRecordRow, a blank summary is skipped, while body is shown whenever it is non-null.
    summary?.takeIf { it.isNotBlank() }?.let { Text(it, style = FsType.Detail) }
    body?.let { Text(it) }
}

@Composable
fun FsEmptyState(title: String, detail: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(detail, color = FsColor.muted)
    }
}

/**
 * Grey bars in place of content that is still loading, captioned with label.
 */
@Composable
fun FsLoadingSkeleton(label: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Bars at 100, 80 and 60 percent of the width, each 14 dp high.
        listOf(1f, 0.8f, 0.6f).forEach { fraction ->
            Box(Modifier.fillMaxWidth(fraction).height(14.dp).background(FsColor.surfaceAlt, RoundedCornerShape(4.dp)))
        }
        Text(label, style = FsType.Detail)
    }
}

/**
 * The muted line a section shows when it has nothing to list.
 */
@Composable
fun EmptyText(text: String) = Text(text, color = FsColor.muted)
