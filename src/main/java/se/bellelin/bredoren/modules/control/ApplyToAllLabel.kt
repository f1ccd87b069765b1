/*
 * Provides a reusable composable label showing "Apply to all" in the theme's large label style.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Typed as a RowScope extension so it can be passed directly as Row-scoped content, such as a
 * Material Button's content.
 */
internal val applyToAllLabel: @Composable RowScope.() -> Unit = {
    Text("Apply to all", style = MaterialTheme.typography.labelLarge)
}
