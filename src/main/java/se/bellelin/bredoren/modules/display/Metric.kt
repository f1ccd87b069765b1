package se.bellelin.bredoren.modules.display

import androidx.compose.runtime.Composable

/**
 * Private to this file, so no other file can construct it.
 */
private data class Metric(
    val title: String,
    val value: String,
    val unit: String,
    val visual: @Composable () -> Unit,
)
