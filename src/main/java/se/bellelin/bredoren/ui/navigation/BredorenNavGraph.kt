/*
 * Builds the app's single NavHost with type-safe routes, starting at the dashboard. Settings and
 * system status are pushed onto the back stack from there. Status can push settings on top of
 * itself, so popping from settings returns to status.
 */
package se.bellelin.bredoren.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import se.bellelin.bredoren.dashboard.DashboardScreen
import se.bellelin.bredoren.ui.gateway.GatewayStatusScreen
import se.bellelin.bredoren.ui.settings.BrokerSettingsScreen

@Composable
fun BredorenNavGraph() {
    // The controller is remembered, so the back stack survives recomposition.
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = Dashboard) {
        composable<Dashboard> {
            DashboardScreen(
                onOpenSettings = { navController.navigate(Settings) },
                onOpenStatus = { navController.navigate(SystemStatus) },
            )
        }
        composable<Settings> {
            BrokerSettingsScreen(onBack = { navController.popBackStack() })
        }
        // Settings can be reached from here as well as from the dashboard.
        composable<SystemStatus> {
            GatewayStatusScreen(
                onBack = { navController.popBackStack() },
                onOpenSettings = { navController.navigate(Settings) },
            )
        }
    }
}
