/*
 * Holds fixed composable lambdas for the broker settings screen: a back glyph, a title, a save
 * label and a column of label/value tiles. Each is an object property built once, so every read
 * returns the same lambda instance.
 */
package se.bellelin.bredoren.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import se.bellelin.bredoren.ui.components.ValueTile

internal object ComposableSingletonsBrokerSettingsScreen {
  /**
   * Only this text sets headline-small typography. The other texts use the default style.
   */
  internal val backArrowText: @Composable
    () -> Unit = {
      Text(
        text = "\u2190",
        style = MaterialTheme.typography.headlineSmall,
      )
    }

  internal val titleText: @Composable
    () -> Unit = {
      Text(
        text = "Broker settings",
      )
    }

  internal val saveButtonText: @Composable
    /**
     * The RowScope receiver lets this lambda fill row-scoped content slots.
     */
    RowScope.() -> Unit = {
      Text(
        text = "Save",
      )
    }

  internal val versionTiles: @Composable
    /**
     * All four tiles show constant strings, so the column's content never changes at runtime.
     */
    ColumnScope.() -> Unit = {
      ValueTile(
        label = "Version",
        value = "5.7",
      )
      ValueTile(
        label = "Build",
        value = "release",
      )
      ValueTile(
        label = "Commit",
        value = "de581d4",
      )
      ValueTile(
        label = "Built",
        value = "2026-08-25 14:45 UTC",
      )
    }
}
