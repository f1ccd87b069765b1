package se.bellelin.bredoren.modules.display

import androidx.compose.ui.graphics.Color

// LED colors for the active, inactive and unknown states.
internal val ActiveColor = Color(0xFF4CAF50)

/**
 * Used whenever a value is present but differs from activeValue.
 */
internal val InactiveColor = Color(0xFF9E9E9E)

internal val UnknownColor = Color(0xFFE0E0E0)
