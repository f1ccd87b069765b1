package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import se.bellelin.bredoren.mqtt.formatSenMLNumber

/** Position (with unit) and status joined by a middle dot, or "No data" when both are absent. */
private fun readout(position: Float?, unit: String, status: String?): String =
    listOfNotNull(
        position?.let { formatSenMLNumber(it) + " " + unit },
        status,
    ).joinToString(" \u00b7 ").ifEmpty { "No data" }

/**
 * Status text for the cover: the moving text while moving, the open/closed label at
 * [CoverConfig.min] / [CoverConfig.max], nothing between the ends, otherwise the
 * non-blank reported state.
 */
private fun statusWord(config: CoverConfig, position: Float?, moving: Boolean, state: String?): String? {
    // Moving overrides both the position labels and the reported state.
    if (moving) return "r\u00f6r sig\u2026"
    val reported = state?.takeIf { it.isNotBlank() }
    if (position != null) {
        // When no open label is configured, this falls through to the reported state.
        if (position <= config.min) {
            config.openLabel?.let { return it }
        } else {
            // The negated form means NaN, which fails every comparison, also yields null here
            // instead of the reported state.
            if (!(position >= config.max)) return null
            config.closedLabel?.let { return it }
        }
    }
    // Reached when position is null or the matching end label is null. A blank state also yields
    // null.
    return reported
}

/** A rounded, equally weighted button showing [glyph]. */
@Composable
private fun RowScope.CoverButton(glyph: String, onClick: () -> Unit) {
    // Weight 1f gives each button an equal share of the row, and 50 percent corners give a pill
    // shape.
    Surface(
        onClick = onClick,
        modifier = Modifier.weight(1f).height(44.dp),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(glyph, style = MaterialTheme.typography.titleMedium)
        }
    }
}
