package se.bellelin.bredoren.gateway

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import se.bellelin.bredoren.modules.display.elapsedLabel
import se.bellelin.bredoren.mqtt.ConnectionState

// We consider the system down only once two heartbeats have been missed, and
// only "trouble" once one has been missed.
private const val MISSED_HEARTBEATS_WARN = 1
/**
 * Multiplied by the advertised heartbeat interval; must stay above MISSED_HEARTBEATS_WARN or the
 * WARN quiet label can never appear.
 */
private const val MISSED_HEARTBEATS_DOWN = 2

val HealthOkColor = Color(0xFF4CAF50)
val HealthWarnColor = Color(0xFFFFC107)
val HealthDownColor = Color(0xFFF44336)

/**
 * Millis the gateway has been quiet, measured from the later of its last message and
 * the moment this app session began observing, never negative.
 */
fun quietMillis(nowMillis: Long, contact: GatewayContact, observingSinceMillis: Long): Long =
    (nowMillis - max(contact.heardAtMillis, observingSinceMillis)).coerceAtLeast(0)

/**
 * Derive the dashboard verdict from the broker connection, the gateway's contact state,
 * and its health snapshot. A quiet gateway is *not* down from recency alone until it
 * has missed two heartbeats — before that it is uncertain, not demonstrably broken.
 */
fun systemVerdict(
    connection: ConnectionState,
    status: GatewayStatus?,
    gatewayConfigured: Boolean,
    nowMillis: Long,
    observingSinceMillis: Long,
): SystemVerdict = when (connection) {
    is ConnectionState.Error ->
        SystemVerdict(SystemHealth.DOWN, "Ingen anslutning till mäklaren", listOf(connection.message))
    is ConnectionState.Connecting ->
        SystemVerdict(SystemHealth.WARN, "Ansluter…")
    is ConnectionState.Disconnected ->
        SystemVerdict(SystemHealth.WARN, "Inte ansluten")
    is ConnectionState.Connected -> {
        // Without a configured gateway the broker connection is all there is to report.
        if (!gatewayConfigured) {
            // Gateway status is ignored entirely here, even if some has arrived.
            SystemVerdict(SystemHealth.OK, "Ansluten till mäklaren")
        } else {
            // Local copy lets the compiler smart-cast status as non-null once contact is found
            // non-null below.
            val s = status
            val contact = s?.contact
            if (contact == null) {
                // Nothing heard from the gateway yet.
                SystemVerdict(
                    SystemHealth.WARN,
                    "Väntar på gateway-status",
                    listOf("Inget har hörts från gatewayen ännu."),
                )
            } else {
                // Whole seconds, truncated; silentFor compares them strictly against heartbeat
                // multiples, so a 30 s heartbeat with 60 s quiet is not yet two missed beats, but
                // 61 s is.
                val quietSeconds = quietMillis(nowMillis, contact, observingSinceMillis) / 1000
                val quietLabel = "tyst i ${elapsedLabel(quietSeconds)}"

                // Order sets precedence: an announced offline outranks missed heartbeats, which
                // outrank the no-plugins-running state, so only one DOWN reason is ever shown.
                when {
                    // It said it is going down — report that fact, not a stale verdict.
                    s.isOffline -> SystemVerdict(
                        SystemHealth.DOWN,
                        "Gateway är offline",
                        listOf("Gatewayen har meddelat att den är nere${if (quietSeconds >= 60) " ($quietLabel)" else ""}."),
                    )
                    // Two heartbeats missed.
                    contact.silentFor(quietSeconds, MISSED_HEARTBEATS_DOWN) -> SystemVerdict(
                        SystemHealth.DOWN,
                        "Ingen kontakt med gateway – $quietLabel",
                        listOfNotNull(
                            contact.heartbeatSeconds?.let { "Gatewayen lovar att höra av sig var ${elapsedLabel(it.toLong())}." },
                            "Gatewayen, mäklaren eller nätet är nere.".takeIf { contact.live },
                        ),
                    )
                    // It answers, but nothing it runs is running — a distinct dead state.
                    s.pluginsRunning == 0 && (s.pluginCount ?: 0) > 0 -> SystemVerdict(
                        SystemHealth.DOWN,
                        "Inga plugins körs",
                        listOf("Gatewayen svarar men ingen av dess ${s.pluginCount} plugins körs."),
                    )
                    else -> {
                        // Drives both the problem labels and the detail lines below, so each
                        // troubled plugin contributes one label plus up to two reason lines.
                        val troubled = s.troubledPlugins
                        val problems = buildList {
                            if (contact.silentFor(quietSeconds, MISSED_HEARTBEATS_WARN)) add("Gateway $quietLabel")
                            // Both counts must be known; an unknown count adds no problem here
                            // rather than being treated as zero.
                            if (s.pluginsRunning != null && s.pluginCount != null && s.pluginsRunning < s.pluginCount) {
                                add("${s.pluginsRunning} av ${s.pluginCount} plugins körs")
                            }
                            // A plugin that has stopped or is restarting, or one reporting
                            // its own trouble while still running.
                            troubled.forEach { plugin ->
                                add("${plugin.name} ${pluginTroubleLabel(plugin)}")
                            }
                        }
                        // A contact without a heartbeat interval can never trip silentFor, so such
                        // a gateway reaches OK regardless of how long it has been quiet.
                        if (problems.isEmpty()) {
                            SystemVerdict(
                                SystemHealth.OK,
                                "Allt fungerar",
                                listOfNotNull(s.pluginCount?.let { "$it plugins, ${s.deviceCount ?: 0} enheter." }),
                            )
                        } else {
                            // The first problem is the headline; each troubled plugin's
                            // concrete reasons follow the remaining problems.
                            SystemVerdict(
                                SystemHealth.WARN,
                                problems.first(),
                                problems.drop(1) + troubled.flatMap { plugin ->
                                    listOfNotNull(
                                        plugin.lastError?.takeIf { plugin.isFailing }
                                            ?.let { "${plugin.name}: $it" },
                                        plugin.health?.let { "${plugin.name}: $it" },
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** True when this much quiet time counts as having missed [n] heartbeats. */
private fun GatewayContact.silentFor(quietSeconds: Long, n: Int): Boolean =
    heartbeatSeconds?.let { quietSeconds > it * n } ?: false

/** Short Swedish label for why a plugin needs attention. */
fun pluginTroubleLabel(plugin: GatewayPlugin): String = when {
    // A stopped plugin is labelled by its state even when it also carries an error, so "fel" only
    // ever marks a running plugin.
    !plugin.isRunning -> pluginStateLabel(plugin.state)
    plugin.isFailing -> "fel"
    else -> "rapporterar problem"
}

/** Short Swedish label for a plugin's lifecycle state. */
fun pluginStateLabel(state: String?): String = when (state) {
    // Compared with the same constant isRunning uses, so the label and the running check cannot
    // drift apart.
    GatewayPlugin.STATE_RUNNING -> "körs"
    "stopped" -> "stoppad"
    "restarting" -> "startar om"
    // A null state is not running, so pluginTroubleLabel shows this label for it.
    null -> "okänd status"
    else -> state
}
