package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One labelled reading in the weather card's bottom row; the cells share the row's width. */
@Composable
internal fun RowScope.StatCell(label: String, value: String) {
    Column(Modifier.weight(1f)) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
        Text(text = value, style = MaterialTheme.typography.titleMedium, maxLines = 1)
    }
}

/** Wind compass with the compass point, the speed and, when [showGust], the gust. */
@Composable
internal fun WindPanel(
    direction: Double?,
    speed: Double?,
    speedUnit: String?,
    gust: Double?,
    gustUnit: String?,
    showGust: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WindDirectionCompass(direction, Modifier.size(48.dp))
        Column {
            Text(
                text = direction?.let { compassPoint(it) } ?: "—",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = (speed?.let { oneDecimal(it) } ?: "—") + speedUnit?.let { " $it" }.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
            if (showGust) {
                Text(
                    text = "by ${gust?.let { oneDecimal(it) } ?: "—"}" + gustUnit?.let { " $it" }.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
    }
}
