package se.bellelin.bredoren.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Serializable so Navigation Compose can use it as a route.
 */
@Serializable
object SystemStatus
