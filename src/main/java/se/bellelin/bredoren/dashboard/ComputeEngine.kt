package se.bellelin.bredoren.dashboard

import android.util.Log
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.bellelin.bredoren.moduleapi.ModuleRegistry
import se.bellelin.bredoren.moduleapi.computeWithConfig
import se.bellelin.bredoren.moduleapi.inputTopicsOf
import se.bellelin.bredoren.mqtt.MqttClientWrapper
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.MqttTopicHub

private const val TAG = "ComputeEngine"

/**
 * Generic compute-module engine. For every [ModuleInstanceConfig] whose type is a
 * registered [ComputeModule], subscribes to the module's input topics and evaluates the module
 * whenever an input changes. Results are exposed as a map of instance ID → [ComputeDisplay].
 *
 * Modules may return a [ComputeResult] with a non-null [publish][ComputeResult.publish] to emit
 * an MQTT message, in addition to or instead of a display value.
 */
class ComputeEngine(
    private val registry: ModuleRegistry,
    private val topicHub: MqttTopicHub,
    private val mqttClient: MqttClientWrapper,
) {
    private val _results = MutableStateFlow<Map<String, ComputeDisplay>>(emptyMap())
    val results = _results.asStateFlow()

    /** Start one coroutine per compute-module instance; coroutines are bound to [scope]. */
    fun start(scope: CoroutineScope, instances: List<ModuleInstanceConfig>) {
        // Instances whose type is not a registered compute module are skipped silently.
        instances.forEach { instance ->
            val module = registry.computeModule(instance.typeId) ?: return@forEach
            scope.launch {
                try {
                    val topics = module.inputTopicsOf(instance.config)
                    // An instance with no input topics never computes and leaves no entry in
                    // results.
                    if (topics.isEmpty()) return@launch
                    val maxAge = instance.maxAgeSeconds?.toDuration(DurationUnit.SECONDS)
                    val flowList: List<Flow<MqttMessage?>> = topics.map { topicHub.subscribe(it, maxAge) }
                    // combine emits only after every input flow has emitted at least once, and
                    // then on each change; zipping with topics gives the module a topic → latest
                    // message map, where null entries stay in the map.
                    combine(flowList) { arr -> topics.zip(arr.toList()).toMap() }
                        .collect { inputs ->
                            val result = module.computeWithConfig(instance.config, inputs)
                            // A result without a display value leaves the previous entry for this
                            // instance in place rather than clearing it.
                            result.displayValue?.let { display ->
                                _results.update {
                                    it + (instance.id to ComputeDisplay(display, result.description, result.barFraction))
                                }
                            }
                            result.publish?.let { pub ->
                                Log.d(TAG, "${instance.id} publishing ${pub.payload.size}B to ${pub.topic}")
                                mqttClient.publish(pub.topic, pub.payload, pub.qos, pub.retain)
                            }
                        }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope still stops this coroutine; the generic
                    // Exception handler below would otherwise swallow it and report a cancelled
                    // instance as a failure.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "compute module instance \"${instance.id}\" failed", e)
                    // Any failure, including one thrown while computing after startup, ends this
                    // instance's collection; its entry is replaced with a warning and it is not
                    // restarted.
                    _results.update {
                        it + (instance.id to ComputeDisplay("⚠ invalid config: ${e.message}"))
                    }
                }
            }
        }
    }
}
