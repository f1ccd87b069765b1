package se.bellelin.bredoren.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import se.bellelin.bredoren.ui.components.ValueTile

@Composable
private fun BrokerSettingsTitle() {
    Text("Broker settings")
}

@Composable
private fun BackArrowLabel() {
    Text("←", style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun RowScope.SaveLabel() {
    Text("Save")
}

@Composable
private fun ColumnScope.VersionTiles() {
    ValueTile("Version", "5.9")
    ValueTile("Build", "release")
    ValueTile("Commit", "473f2ae")
    ValueTile("Built", "2026-10-14 17:35 UTC")
}
