package se.bellelin.bredoren.moduleapi

import kotlinx.serialization.json.JsonObject
import se.bellelin.bredoren.mqtt.MqttMessage

/**
 * Plugin-interface för beräkningsmoduler.
 *
 * En beräkningsmodul tar emot en eller flera inkommande MQTT-topics och producerar
 * ett resultat som kan visas och/eller publiceras.
 *
 * @param C Konfigurationstypen.
 */
interface ComputeModule<C> : DashboardModuleType {

    /** Återskapa ett typat config-objekt ur en JsonObject. */
    fun parseConfig(json: JsonObject): C

    /**
     * Lista med inkommande MQTT-topics som modulen behöver.
     */
    fun inputTopics(config: C): List<String>

    /**
     * Utför beräkningen.
     *
     * @param config  Aktuell konfiguration.
     * @param inputs  Senaste mottagna MqttMessage per inkommande topic.
     * @return Beräkningsresultat med eventuell display-text och publicerings-begäran.
     */
    fun compute(config: C, inputs: Map<String, MqttMessage?>): ComputeResult
}
