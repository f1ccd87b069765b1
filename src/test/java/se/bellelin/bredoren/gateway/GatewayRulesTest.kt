/*
 * Plain JUnit checks of two functions. decodeGatewayStatus turns the Availability, Status, Plugins
 * and Version messages into a GatewayStatus, and systemVerdict ranks broker connection, gateway
 * availability, contact age and plugin state into one SystemHealth with a headline and detail
 * lines. The helpers default to a healthy, fresh gateway, so each assertion changes only the field
 * it tests. The verdict texts are the Swedish strings users see and must match exactly.
 */
package se.bellelin.bredoren.gateway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import se.bellelin.bredoren.mqtt.ConnectionState
import se.bellelin.bredoren.mqtt.MqttMessage

class GatewayRulesTest {
    /**
     * By default a message is retained and received at 1 000 ms; these two fields drive the
     * contact computed from it.
     */
    private fun message(payload: String, retained: Boolean = true, receivedAt: Long = 1_000L) =
        MqttMessage("home/gateway/x", payload.toByteArray(), 1, retained, receivedAt)

    @Test
    fun decodesStatusPluginsVersionAndContact() {
        // Payloads are SenML-style records: n is a name, v a number, vs a string, bn a base name
        // carried to the records that follow. PluginsRunning 2.9 decodes to 2 and a string Devices
        // to null, as asserted below.
        val decoded = decodeGatewayStatus(
            availability = message("offline"),
            status = message("""[{"n":"StartTime","v":1700000000},{"n":"Plugins","v":3},{"n":"PluginsRunning","v":2.9},{"n":"Devices","vs":"many"}]"""),
            plugins = message(
                """[{"bn":"zigbee/","n":"State","vs":"running"},{"n":"Devices","v":4},{"n":"LastError","vs":"boom"},
                    {"bn":"","n":"a/b/State","vs":"stopped"},{"n":"/x","vs":"skip"},{"n":"y/","vs":"skip"},
                    {"n":"plain","vs":"skip"},{"n":"zigbee/State","vs":"restarting"}]""",
            ),
            version = message("""[{"n":"Version","vs":"1.2.0"},{"n":"Platform","vs":"linux/arm64"}]""", retained = false, receivedAt = 2_000L),
            previousContact = null,
        )
        assertTrue(decoded.isOffline)
        assertEquals(listOf<Any?>(1700000000L, 3, 2, null), with(decoded) { listOf(startTimeEpochSeconds, pluginCount, pluginsRunning, deviceCount) })
        // A plugin's name is the base name without its slash ("zigbee/") or a name's part before
        // its final segment ("a/b/State"). Names starting or ending with a slash, or having none,
        // are skipped, and a later "zigbee/State" updates the same plugin instead of adding one.
        assertEquals(listOf("zigbee", "a/b"), decoded.plugins.map { it.name })
        with(decoded.plugins[0]) {
            assertEquals(listOf("restarting", 4, "boom"), listOf(state, devices, lastError))
            assertTrue(isFailing) // an error while not running
        }
        // Version fields absent from the payload come out null.
        assertEquals(GatewayVersion("1.2.0", null, null, null, "linux/arm64"), decoded.version)
        // Contact takes the latest receive time (the version at 2 000 ms), and is live because
        // that message arrived fresh, not retained.
        assertEquals(GatewayContact(2_000L, null, live = true), decoded.contact)

        // "Offline" is not "offline"; a version of blank fields is no version; an absent topic gives nulls.
        val sparse = decodeGatewayStatus(message("Offline"), null, null, message("""[{"n":"Go","vs":" "}]"""), null)
        assertFalse(sparse.isOffline)
        assertNull(sparse.version)
        assertNull(sparse.pluginCount)
        assertTrue(sparse.plugins.isEmpty())
        assertEquals(GatewayContact(1_000L, null, live = false), sparse.contact) // only retained messages

        // Contact never goes back in time, keeps the heartbeat and stays live once live.
        val previous = GatewayContact(5_000L, 30.0, live = true)
        // With no messages at all, the previous contact object itself is returned.
        assertSame(previous, decodeGatewayStatus(null, null, null, null, previous).contact)
        // A retained availability received at 1 000 ms is older than the previous 5 000, so
        // contact stays as it was.
        assertEquals(previous, decodeGatewayStatus(message("online"), null, null, null, previous).contact)
        // A status at 9 000 ms moves contact forward, and its ut of 60 replaces the 30 s
        // heartbeat.
        assertEquals(
            GatewayContact(9_000L, 60.0, live = true),
            decodeGatewayStatus(null, message("""[{"n":"Devices","v":1,"ut":60}]""", receivedAt = 9_000L), null, null, previous).contact,
        )
    }

    /**
     * Positional GatewayPlugin arguments; the four nulls are fields these tests never set.
     */
    private fun plugin(name: String, state: String? = "running", error: String? = null, errorAt: Long? = null, publishAt: Long? = null, health: String? = null) =
        GatewayPlugin(name, state, null, null, null, null, publishAt, error, errorAt, health)

    /**
     * Defaults describe a healthy gateway: online, 3 of 3 plugins running, and live contact at 100
     * 000 ms with a 30 s heartbeat.
     */
    private fun status(
        availability: String? = "online",
        count: Int? = 3,
        running: Int? = 3,
        plugins: List<GatewayPlugin> = emptyList(),
        contact: GatewayContact? = GatewayContact(100_000L, 30.0, live = true),
    ) = GatewayStatus(availability, null, count, running, null, null, plugins, contact)

    /**
     * By default now equals the contact time and observing began at 0, so no quiet time counts
     * unless nowMillis is raised.
     */
    private fun verdict(status: GatewayStatus?, nowMillis: Long = 100_000L, connection: ConnectionState = ConnectionState.Connected(1), configured: Boolean = true) =
        systemVerdict(connection, status, configured, nowMillis, observingSinceMillis = 0L)

    @Test
    fun verdictFollowsConnectionThenGatewayThenPlugins() {
        // A connection error comes first: DOWN with the error text as its detail, whatever the
        // gateway reports.
        assertEquals(
            SystemVerdict(SystemHealth.DOWN, "Ingen anslutning till mäklaren", listOf("refused")),
            verdict(status(), connection = ConnectionState.Error("refused")),
        )
        assertEquals(SystemVerdict(SystemHealth.WARN, "Ansluter…"), verdict(status(), connection = ConnectionState.Connecting))
        assertEquals(SystemVerdict(SystemHealth.WARN, "Inte ansluten"), verdict(status(), connection = ConnectionState.Disconnected))
        // With no gateway configured only the connection counts, so even an offline gateway gives
        // OK.
        assertEquals(SystemVerdict(SystemHealth.OK, "Ansluten till mäklaren"), verdict(status(availability = "offline"), configured = false))
        // A missing status, or one without contact, gives a waiting headline instead of a
        // judgement.
        assertEquals("Väntar på gateway-status", verdict(null).headline)
        assertEquals("Väntar på gateway-status", verdict(status(contact = null)).headline)

        // Offline outranks silence; the quiet time is told from one minute on.
        assertEquals(
            SystemVerdict(SystemHealth.DOWN, "Gateway är offline", listOf("Gatewayen har meddelat att den är nere (tyst i 2 min).")),
            verdict(status(availability = "offline", running = 0), nowMillis = 220_000L),
        )
        // The previous case is 120 s after contact (220 000 − 100 000), told as 2 min; here
        // contact is fresh, so no quiet time is added.
        assertEquals(
            SystemVerdict(SystemHealth.DOWN, "Gateway är offline", listOf("Gatewayen har meddelat att den är nere.")),
            verdict(status(availability = "offline")),
        )
        // Two missed 30 s heartbeats: more than 60 s quiet (61 s here; 60 s is one missed).
        assertEquals(
            SystemVerdict(
                SystemHealth.DOWN,
                "Ingen kontakt med gateway – tyst i 1 min",
                listOf("Gatewayen lovar att höra av sig var 30 s.", "Gatewayen, mäklaren eller nätet är nere."),
            ),
            verdict(status(running = 0), nowMillis = 161_000L),
        )
        // At 160 000 ms contact is exactly 60 s old, one missed heartbeat, which is only WARN;
        // both 60 s and 61 s read "1 min", so the minutes are rounded down.
        assertEquals(SystemVerdict(SystemHealth.WARN, "Gateway tyst i 1 min"), verdict(status(), nowMillis = 160_000L))
        // Quiet is counted from when this session began observing, if later.
        assertEquals(SystemHealth.OK, systemVerdict(ConnectionState.Connected(1), status(), true, 200_000L, 190_000L).health)
        // With fresh contact, zero running of the status's 3 plugins is DOWN, and the detail takes
        // its count from the status.
        assertEquals(
            SystemVerdict(SystemHealth.DOWN, "Inga plugins körs", listOf("Gatewayen svarar men ingen av dess 3 plugins körs.")),
            verdict(status(running = 0)),
        )
        // A gateway with no plugins at all is not flagged as having none running.
        assertEquals(SystemHealth.OK, verdict(status(count = 0, running = 0)).health)

        // "ok" has an error older than its last publish (10 < 20), so it counts as recovered;
        // "failing" has one newer (30 > 20); "slow" reports a health text; "unknown" has no state.
        val troubled = listOf(
            plugin("ok", error = "old", errorAt = 10, publishAt = 20),
            plugin("stopped", state = "stopped", error = "crash"),
            plugin("failing", error = "boom", errorAt = 30, publishAt = 20),
            plugin("slow", health = "slow replies"),
            plugin("unknown", state = null),
        )
        // The headline takes running (2) and count (3) from the status. Each troubled plugin gives
        // a state line first, then each error or health text a detail line; the recovered plugin's
        // "old" error is left out.
        assertEquals(
            SystemVerdict(
                SystemHealth.WARN,
                "2 av 3 plugins körs",
                listOf(
                    "stopped stoppad", "failing fel", "slow rapporterar problem", "unknown okänd status",
                    "stopped: crash", "failing: boom", "slow: slow replies",
                ),
            ),
            verdict(status(running = 2, plugins = troubled)),
        )
        // An error without errorAt does not make a plugin failing, and unknown running is not
        // flagged, so this is OK; the detail line gives the plugin count and, with no device count
        // set, 0 devices.
        assertEquals(
            SystemVerdict(SystemHealth.OK, "Allt fungerar", listOf("3 plugins, 0 enheter.")),
            verdict(status(running = null, plugins = listOf(plugin("ok"), plugin("error of unknown time", error = "x")))),
        )
        // Known states get a Swedish label, and unknown ones pass through unchanged.
        assertEquals("startar om", pluginStateLabel("restarting"))
        assertEquals("paused", pluginStateLabel("paused"))
    }
}
