package se.bellelin.bredoren.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A labelled value with an optional line below it ([supporting], [caption] or [subtitle], shown
 * in that order when set), an optional fill bar ([progress], 0..1) and a [timeBadge] beside the
 * label.
 */
@Composable
fun ValueTile(
    label: String,
    value: String,
    supporting: String? = null,
    modifier: Modifier = Modifier,
    caption: String? = null,
    subtitle: String? = null,
    progress: Float? = null,
    timeBadge: String? = null,
) {
    Card(modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                timeBadge?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            }
            Text(value, style = MaterialTheme.typography.titleLarge)
            listOfNotNull(supporting, caption, subtitle).forEach {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            progress?.let {
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** A titled card holding a column of [content]. */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Card(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}
