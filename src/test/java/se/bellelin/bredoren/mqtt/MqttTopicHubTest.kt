/*
 * Checks how MqttTopicHub combines per-consumer maximum message ages on one topic, against a live
 * client and broker. The strictest positive age wins, Duration.ZERO does not relax it,
 * unsubscribing restores the looser limit, and a new hub default re-filters the latched value. One
 * StateFlow for the topic is watched throughout, so each step shows as a change in its latched
 * message.
 */
package se.bellelin.bredoren.mqtt

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.TestBroker

@RunWith(RobolectricTestRunner::class)
class MqttTopicHubTest {
    /**
     * Waits up to 15 s for the decoded value to equal expected; null matches both an empty flow
     * and a message with no value, and a timeout fails the test.
     */
    private suspend fun StateFlow<MqttMessage?>.awaitValue(expected: String?) =
        withTimeout(15_000) { first { it?.decodedValue == expected } }

    @Test
    fun aTopicDropsMessagesOlderThanTheStrictestConsumerAllows() = runBlocking {
        TestBroker().use { broker ->
            val client = MqttClientWrapper("127.0.0.1", broker.port, useTls = false)
            client.setDesiredConnected(true)
            withTimeout(20_000) { client.connectionState.first { it is ConnectionState.Connected } }
            val hub = MqttTopicHub(client, 10.minutes)
            // The SenML time is 120 s before now, so it passes a 10-minute limit and fails a
            // 60-second one.
            fun twoMinutesOld(value: Int) = """[{"v":$value,"t":${System.currentTimeMillis() / 1000 - 120}}]"""

            broker.publish("hub/t", twoMinutesOld(1))
            val flow = hub.subscribe("hub/t") // the hub's default, 10 min, keeps it
            flow.awaitValue("1")
            hub.subscribe("hub/t", 60.seconds) // a stricter consumer clears the latched value for all
            assertNull(flow.value)
            hub.subscribe("hub/t", Duration.ZERO) // "no filtering" does not loosen the minimum
            broker.publish("hub/t", """[{"v":2}]""") // no time: always kept
            flow.awaitValue("2")
            broker.publish("hub/t", twoMinutesOld(3))
            flow.awaitValue(null)

            // With the 60 s consumer gone, the ZERO one adds no limit, so the 10-minute default
            // applies again.
            hub.unsubscribe("hub/t", 60.seconds)
            broker.publish("hub/t", twoMinutesOld(4))
            flow.awaitValue("4")
            hub.updateMaxMessageAge(1.minutes) // the new default re-sweeps the latched value
            flow.awaitValue(null)
            client.setDesiredConnected(false)
        }
    }
}
