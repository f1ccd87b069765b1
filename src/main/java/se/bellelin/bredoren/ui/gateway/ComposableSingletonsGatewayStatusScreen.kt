/*
 * Holds fixed composable lambdas for the gateway status screen's slots. Because they live in an
 * object, each recomposition passes the same instances rather than new lambdas.
 */
package se.bellelin.bredoren.ui.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Fixed slot contents shared by the gateway status screen. */
internal object ComposableSingletonsGatewayStatusScreen {

    /**
     * The title text has no explicit style, so it takes the text style that the enclosing slot
     * provides.
     */
    val titleText: @Composable () -> Unit = {
        Text("Systemstatus")
    }

    /**
     * The back control is drawn as a left-arrow character at headline size rather than as an icon.
     */
    val backArrowText: @Composable () -> Unit = {
        Text("\u2190", style = MaterialTheme.typography.headlineSmall)
    }

    /**
     * Its receiver is RowScope, so it only fits a row-content slot, such as a button's content.
     */
    val changeBrokerSettingsText: @Composable RowScope.() -> Unit = {
        Text("\u00c4ndra m\u00e4klarinst\u00e4llningar")
    }

    // Shown when the dashboard config has no gateway block.
    val missingGatewayNote: @Composable ColumnScope.() -> Unit = {
        Text(
            "dashboard.json har inget \"gateway\"-block, s\u00e5 lampan visar bara anslutningen till m\u00e4klaren.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
