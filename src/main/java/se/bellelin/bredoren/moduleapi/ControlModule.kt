package se.bellelin.bredoren.moduleapi

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import se.bellelin.bredoren.mqtt.MqttMessage

/**
 * Plugin-interface för kontrollmoduler.
 *
 * En kontrollmodul renderar ett interaktivt Compose-UI och kan publicera
 * till MQTT via onPublish-callbacken.
 *
 * @param C Konfigurationstypen.
 */
interface ControlModule<C> : DashboardModuleType {

    /** Återskapa ett typat config-objekt ur en JsonObject. */
    fun parseConfig(json: JsonObject): C

    /** Lista med topics som modulen använder. */
    fun topics(config: C): List<String>

    /**
     * Renderar modulens interaktiva UI.
     *
     * @param config    Aktuell konfiguration för panelen.
     * @param values    Mappning topic -> senaste mottagna MqttMessage.
     * @param onPublish Callback som modulen anropar för att publicera till MQTT.
     * @param modifier  Compose-Modifier som vidarebefordras från anroparen.
     */
    @Composable
    fun Render(
        config: C,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier = Modifier,
    )
}
