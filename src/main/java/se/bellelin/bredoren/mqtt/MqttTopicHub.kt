package se.bellelin.bredoren.mqtt

import kotlin.time.Duration.Companion.seconds

/**
 * Log tag for messages from the topic hub.
 */
private const val TAG = "MqttTopicHub"

/** Interval between maintenance passes. */
internal val MAINTENANCE_INTERVAL = 15.seconds

/** Upper bound on how long a subscribe waits. */
internal val SUBSCRIBE_TIMEOUT = 15.seconds
