package se.bellelin.bredoren.moduleapi

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import se.bellelin.bredoren.mqtt.MqttMessage

/**
 * Plugin-interface för visualiseringsmoduler.
 *
 * En display-modul renderar ett Compose-UI baserat på MqttMessage-värden.
 *
 * @param C Konfigurationstypen.
 */
interface DisplayModule<C> : DashboardModuleType {

    /**
     * Återskapa ett typat config-objekt ur en JsonObject.
     */
    fun parseConfig(json: JsonObject): C

    /**
     * Lista med MQTT-topics som modulen behöver.
     */
    fun topics(config: C): List<String>

    /**
     * Renderar modulens UI.
     *
     * @param config    Aktuell konfiguration för panelen.
     * @param values    Mappning topic -> senaste mottagna MqttMessage.
     * @param modifier  Compose-Modifier som vidarebefordras från anroparen.
     */
    @Composable
    fun Render(
        config: C,
        values: Map<String, MqttMessage?>,
        modifier: Modifier = Modifier,
    )
}
