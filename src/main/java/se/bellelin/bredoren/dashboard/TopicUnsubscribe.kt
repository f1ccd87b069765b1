package se.bellelin.bredoren.dashboard

import kotlin.time.Duration
import se.bellelin.bredoren.mqtt.MqttTopicHub

/** Unsubscribes [topic] from [hub] with the given max-age override. */
internal suspend fun unsubscribeTopic(
    hub: MqttTopicHub,
    topic: String,
    maxAgeOverride: Duration?,
) {
    // A null override is forwarded unchanged, so the hub decides what no override means.
    hub.unsubscribe(topic, maxAgeOverride)
}
