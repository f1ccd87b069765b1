@file:JvmName("GatewayStatusKt")

package se.bellelin.bredoren.gateway

import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.SenMLReading

/**
 * Assembles one [GatewayStatus] from the gateway's four topics (any of which may
 * be null if that topic hasn't been heard yet).
 *
 * [previousContact] is folded in so the "last heard" time never goes backwards
 * (see [contactFrom]).
 *
 * `Version`/`Commit`/... are read with a null-tolerant lookup; a version with no fields
 * at all is reported as null rather than as an error.
 */
fun decodeGatewayStatus(
    availability: MqttMessage?,
    status: MqttMessage?,
    plugins: MqttMessage?,
    version: MqttMessage?,
    previousContact: GatewayContact?,
): GatewayStatus {
    // Only messages actually heard take part in the contact calculation; missing topics never pull
    // "last heard" down.
    val contactMessages = listOfNotNull(availability, status, plugins, version)
    return GatewayStatus(
        availability = availability?.decodedValue,
        startTimeEpochSeconds = status?.senmlField("StartTime")?.toDoubleOrNull()?.toLong(),
        pluginCount = status?.intField("Plugins"),
        pluginsRunning = status?.intField("PluginsRunning"),
        deviceCount = status?.intField("Devices"),
        version = version?.let {
            // Each field is looked up independently, so a partial version payload keeps whatever
            // fields are present.
            GatewayVersion(
                version = it.senmlField("Version"),
                commit = it.senmlField("Commit"),
                buildTime = it.senmlField("BuildTime"),
                go = it.senmlField("Go"),
                platform = it.senmlField("Platform"),
            )
        }?.takeIf { !it.isEmpty },
        plugins = decodePlugins(plugins),
        contact = contactFrom(contactMessages, previousContact),
    )
}

/**
 * Groups `<Name>/<Field>` readings (split at the last slash) into one [GatewayPlugin]
 * per name, preserving the order names first appear in the payload. Fields not used
 * here are ignored; a field absent from this payload is simply null on that plugin.
 */
private fun decodePlugins(message: MqttMessage?): List<GatewayPlugin> {
    val readings = message?.readings ?: return emptyList()
    // LinkedHashMap keeps first-seen order, so plugins render in the payload's own order.
    val byName = LinkedHashMap<String, MutableMap<String, String?>>()
    for (reading in readings) {
        val slash = reading.name.lastIndexOf('/')
        // Skips names with no slash, a leading slash (empty plugin name) or a trailing slash
        // (empty field); "a/b/State" groups under plugin "a/b".
        if (slash <= 0 || slash == reading.name.lastIndex) continue
        val pluginName = reading.name.substring(0, slash)
        val field = reading.name.substring(slash + 1)
        // A repeated field for the same plugin overwrites the earlier one, so the last reading in
        // the payload wins.
        byName.getOrPut(pluginName) { LinkedHashMap() }[field] = reading.value
    }
    // A plugin whose only fields are unrecognised still yields an entry with every field null.
    return byName.map { (name, fields) ->
        GatewayPlugin(
            name = name,
            state = fields["State"],
            version = fields["Version"],
            protocol = fields["Protocol"],
            devices = fields["Devices"]?.toDoubleOrNull()?.toInt(),
            restarts = fields["Restarts"]?.toDoubleOrNull()?.toInt(),
            lastPublishEpochSeconds = fields["LastPublish"]?.toDoubleOrNull()?.toLong(),
            lastError = fields["LastError"],
            lastErrorEpochSeconds = fields["LastErrorTime"]?.toDoubleOrNull()?.toLong(),
            health = fields["Health"],
            unhealthySinceEpochSeconds = fields["UnhealthySince"]?.toDoubleOrNull()?.toLong(),
        )
    }
}

/**
 * The newest gateway message anchors "last heard", never going back past the previous
 * value. The heartbeat prefers the message's own update time; with none reported it
 * carries the last known value forward instead of clearing it.
 *
 * [GatewayContact.live] is sticky once set; otherwise it is set as soon as any message
 * arrives that is not a retained one.
 */
private fun contactFrom(messages: List<MqttMessage>, previous: GatewayContact?): GatewayContact? {
    // With no messages at all the previous contact is returned unchanged, possibly null.
    val newest = messages.maxByOrNull { it.receivedAtMillis } ?: return previous
    return GatewayContact(
        heardAtMillis = maxOf(newest.receivedAtMillis, previous?.heardAtMillis ?: 0L),
        heartbeatSeconds = newest.updateTimeSeconds ?: previous?.heartbeatSeconds,
        live = (previous?.live == true) || messages.any { !it.retained },
    )
}

/**
 * Parsed via Double so "3.0" becomes 3; fractions truncate ("2.9" gives 2) and non-numeric text
 * gives null.
 */
private fun MqttMessage.intField(name: String): Int? = senmlField(name)?.toDoubleOrNull()?.toInt()
