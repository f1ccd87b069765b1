package se.bellelin.bredoren

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.rules.ExternalResource

/**
 * A mosquitto broker of the tests' own on a free loopback port (mosquitto must be installed, as
 * the README says), with a client that publishes like mosquitto_pub and records every message
 * on `#` like mosquitto_sub. As a class rule it stops after the class's tests.
 */
class TestBroker : ExternalResource(), AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    private val conf = File.createTempFile("mosquitto", ".conf").apply {
        writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
        deleteOnExit()
    }
    private var process: Process = launch()
    private var client: Mqtt5BlockingClient? = null

    /** Every message seen on the broker since the last [clear]: topic to payload text. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    private fun launch(): Process {
        val p = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return p
            Thread.sleep(50)
        }
        error("mosquitto did not start on port $port")
    }

    private fun connected(): Mqtt5BlockingClient = client ?: MqttClient.builder().useMqttVersion5()
        .serverHost("127.0.0.1").serverPort(port).buildBlocking().also { c ->
            c.connect()
            c.toAsync().subscribeWith().topicFilter("#").callback { m ->
                received += m.topic.toString() to String(m.payloadAsBytes, Charsets.UTF_8)
            }.send().get()
            client = c
        }

    fun publish(topic: String, payload: String, retain: Boolean = true) {
        connected().publishWith().topic(topic).payload(payload.toByteArray())
            .qos(MqttQos.AT_LEAST_ONCE).retain(retain).send()
    }

    /** Starts recording; messages from before are forgotten. */
    fun clear() {
        connected()
        received.clear()
    }

    /** Waits up to [timeoutMs] for a message on [topic] and returns its payload. */
    fun awaitMessage(topic: String, timeoutMs: Long = 10_000, predicate: (String) -> Boolean = { true }): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            received.lastOrNull { it.first == topic && predicate(it.second) }?.let { return it.second }
            Thread.sleep(50)
        }
        error("no message on $topic within $timeoutMs ms; seen: $received")
    }

    /** Stops and starts mosquitto on the same port. */
    fun restart() {
        client?.let { runCatching { it.disconnect() } }
        client = null
        process.destroy()
        process.waitFor()
        process = launch()
    }

    override fun after() = close()

    override fun close() {
        client?.let { runCatching { it.disconnect() } }
        process.destroy()
        process.waitFor()
    }
}
