/*
 * Ties each of three health levels to a Compose color for showing status.
 */
package se.bellelin.bredoren.gateway

import androidx.compose.ui.graphics.Color

enum class SystemHealth(val color: Color) {
    OK(HealthOkColor),
    WARN(HealthWarnColor),
    DOWN(HealthDownColor),
}
