package se.bellelin.bredoren.modules.display

import androidx.compose.runtime.Composable

/**
 * One cell of the house overview's metric grid: title, value, unit and its visual.
 */
data class Metric(
    val title: String,
    val value: String,
    val unit: String,
    val visual: @Composable () -> Unit,
)
