package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLBoolCommand
import se.bellelin.bredoren.mqtt.buildSenMLNumberCommand

/** A reported light state counts as on when it reads "true" (SenML `vb`), "on" or "1". */
internal fun isOn(value: String?): Boolean =
    value != null && (value.equals("true", ignoreCase = true) || value.equals("on", ignoreCase = true) || value == "1")

/**
 * One light of a [RoomLightsControlModule]: its label and on/off switch, and for a light that is
 * not explicitly non-dimmable a brightness slider, enabled once a brightness value is known.
 * Commands go at QoS 1 to the command topics of the light's state and brightness topics.
 */
@Composable
internal fun LightRow(
    light: LightEntry,
    config: RoomLightsConfig,
    state: MqttMessage?,
    brightness: MqttMessage?,
    onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
) {
    val reportedOn = isOn(state?.decodedValue)
    var on by remember { mutableStateOf(reportedOn) }
    LaunchedEffect(reportedOn) { on = reportedOn }
    val reportedLevel = brightness?.decodedValue?.toFloatOrNull()
    var level by remember { mutableFloatStateOf(reportedLevel ?: config.min) }
    LaunchedEffect(reportedLevel) { if (reportedLevel != null) level = reportedLevel }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(light.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Switch(checked = on, onCheckedChange = { checked ->
                on = checked
                onPublish(commandTopic(config.stateTopic(light)), buildSenMLBoolCommand(checked).toByteArray(), 1, config.retain)
            })
        }
        if (light.dimmable != false) {
            Slider(
                value = level,
                onValueChange = { level = it },
                modifier = Modifier.fillMaxWidth(),
                valueRange = config.min..config.max,
                steps = sliderSteps(config.min, config.max, config.step),
                enabled = reportedLevel != null,
                onValueChangeFinished = {
                    onPublish(commandTopic(config.brightnessTopic(light)), buildSenMLNumberCommand(level).toByteArray(), 1, config.retain)
                },
            )
        }
    }
}
