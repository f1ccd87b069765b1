package se.bellelin.bredoren.moduleapi

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import se.bellelin.bredoren.mqtt.MqttMessage

// Helpers for star-projected modules. Each `XModule<C>` takes its own config
// type as a type parameter, which callers holding a `XModule<*>` cannot name.
// The private `*Captured` helpers capture C, so the config parsed from the
// JsonObject can be handed straight back to the same module's
// `topics`/`Render`/`compute` without the call sites caring which C each
// registered module uses. C doesn't escape the helper's scope.

public fun DisplayModule<*>.topicsOf(configJson: JsonObject): List<String> =
    topicsOfCaptured(this, configJson)

/**
 * C is bound here, so the config that parseConfig returns for this module has exactly the type its
 * topics accepts. Calling the two methods on a star-projected receiver would not type-check.
 */
private fun <C> topicsOfCaptured(module: DisplayModule<C>, configJson: JsonObject): List<String> =
    module.topics(module.parseConfig(configJson))

@Composable
public fun DisplayModule<*>.renderWithConfig(
    configJson: JsonObject,
    values: Map<String, MqttMessage?>,
    modifier: Modifier = Modifier,
) {
    // The Composable body sits in a generic helper because only a named C lets the parsed config
    // be passed to Render.
    renderDisplayCaptured(this, configJson, values, modifier)
}

@Composable
private fun <C> renderDisplayCaptured(
    module: DisplayModule<C>,
    configJson: JsonObject,
    values: Map<String, MqttMessage?>,
    modifier: Modifier,
) {
    // The config is parsed again on every recomposition. Nothing is cached between calls, so a
    // change to configJson takes effect on the next render.
    module.Render(module.parseConfig(configJson), values, modifier)
}

public fun ControlModule<*>.topicsOf(configJson: JsonObject): List<String> =
    controlTopicsOfCaptured(this, configJson)

private fun <C> controlTopicsOfCaptured(module: ControlModule<C>, configJson: JsonObject): List<String> =
    module.topics(module.parseConfig(configJson))

@Composable
public fun ControlModule<*>.renderWithConfig(
    configJson: JsonObject,
    values: Map<String, MqttMessage?>,
    onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    renderControlCaptured(this, configJson, values, onPublish, modifier)
}

@Composable
private fun <C> renderControlCaptured(
    module: ControlModule<C>,
    configJson: JsonObject,
    values: Map<String, MqttMessage?>,
    onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
    modifier: Modifier,
) {
    // onPublish is handed through unchanged. The module decides topic, qos and retain itself; this
    // helper adds no defaults.
    module.Render(module.parseConfig(configJson), values, onPublish, modifier)
}

public fun ComputeModule<*>.inputTopicsOf(configJson: JsonObject): List<String> =
    inputTopicsCaptured(this, configJson)

private fun <C> inputTopicsCaptured(module: ComputeModule<C>, configJson: JsonObject): List<String> =
    module.inputTopics(module.parseConfig(configJson))

public fun ComputeModule<*>.computeWithConfig(
    configJson: JsonObject,
    inputs: Map<String, MqttMessage?>,
): ComputeResult = computeCaptured(this, configJson, inputs)

/**
 * Both parsing and computing happen inside one call, so any exception from parseConfig or compute
 * reaches the caller of computeWithConfig.
 */
private fun <C> computeCaptured(
    module: ComputeModule<C>,
    configJson: JsonObject,
    inputs: Map<String, MqttMessage?>,
): ComputeResult = module.compute(module.parseConfig(configJson), inputs)
