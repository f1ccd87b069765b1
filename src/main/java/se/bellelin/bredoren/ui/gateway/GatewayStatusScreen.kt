/*
 * Shows a scrolling status report for the gateway, built from five lifecycle-aware flows on
 * GatewayStatusViewModel and a ticking clock. GatewayStatusScreen collects the flows and derives
 * one SystemVerdict from them. It passes the status and the same `now` down to private section
 * composables, so every age on the page is measured against one instant per recomposition. The
 * gateway, plugin and version sections appear only once a gateway config exists. Small helpers
 * turn connection state, contact info and plugin flags into labels and coloured health dots.
 */
package se.bellelin.bredoren.ui.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import se.bellelin.bredoren.gateway.GatewayContact
import se.bellelin.bredoren.gateway.GatewayPlugin
import se.bellelin.bredoren.gateway.GatewayStatus
import se.bellelin.bredoren.gateway.SystemHealth
import se.bellelin.bredoren.gateway.SystemVerdict
import se.bellelin.bredoren.gateway.pluginStateLabel
import se.bellelin.bredoren.gateway.quietMillis
import se.bellelin.bredoren.gateway.systemVerdict
import se.bellelin.bredoren.modules.display.elapsedLabel
import se.bellelin.bredoren.modules.display.rememberNowMillis
import se.bellelin.bredoren.modules.display.valueAgeText
import se.bellelin.bredoren.mqtt.ConnectionState
import se.bellelin.bredoren.ui.components.SectionCard
import se.bellelin.bredoren.ui.components.ValueTile

/**
 * Detailed report on the gateway: connection, availability, uptime, contact, the
 * plugins, version and reported errors/health warnings, read live off
 * [GatewayStatusViewModel].
 */
@Composable
fun GatewayStatusScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: GatewayStatusViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val state by viewModel.connectionState.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val observingSince by viewModel.observingSinceMillis.collectAsStateWithLifecycle()
    val lastMessageAt by viewModel.lastMessageAt.collectAsStateWithLifecycle()
    val config by viewModel.gatewayConfig.collectAsStateWithLifecycle()
    // Ticking clock for live ages and staleness.
    val now = rememberNowMillis()
    // Recomputed on every recomposition, including each clock tick, so staleness in the verdict
    // advances even when no flow emits. The verdict only learns whether a config exists, not its
    // contents.
    val verdict = systemVerdict(state, status, config != null, now, observingSince)

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Systemet") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tillbaka")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The verdict: one at-a-glance answer to "is it working?" The sections
            // below are the evidence behind it. See [systemVerdict].
            VerdictCard(verdict)

            // The broker session: state + last message.
            SectionCard("Anslutning") {
                ValueTile("Mäklare", connectionLabel(state))
                // lastMessageAt is in milliseconds, while valueAgeText takes its timestamp in
                // seconds, as with lastPublishEpochSeconds below. Integer division drops the
                // fraction, so 12_345 ms becomes 12 s.
                ValueTile(
                    "Senaste mätvärde",
                    lastMessageAt?.let { valueAgeText(now, it / 1000L) } ?: "—",
                    supporting = if (lastMessageAt == null) "no current message" else null,
                )
                // Shown even when connected, so the broker settings are reachable from here in
                // every state.
                TextButton(onClick = onOpenSettings) { Text("Inställningar") }
            }

            // Copying the delegated state into a plain local lets Kotlin smart-cast it to non-null
            // in the else branch; a `by` delegate cannot be smart-cast.
            val gatewayConfig = config
            if (gatewayConfig == null) {
                SectionCard("Gateway") {
                    Text(
                        "Ingen gateway är parad ännu. Para eller aktivera en under Inställningar " +
                            "så visas dess status här.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // A config can exist before any status has arrived, so status may still be null
                // here; each section then falls back to dashes.
                GatewaySection(status, topic = gatewayConfig.topic, nowMillis = now)
                PluginsSection(status, nowMillis = now)
                VersionSection(status)
            }
        }
    }
}

/** The at-a-glance [SystemVerdict] card: a health dot + headline, then the
 *  specifics that back it up. */
@Composable
private fun VerdictCard(verdict: SystemVerdict) {
    // The card always renders, whatever the connection state; the verdict itself covers the
    // disconnected and unconfigured cases.
    SectionCard("Status") {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            HealthDot(verdict.health, size = 16.dp)
            Text(
                verdict.headline,
                style = MaterialTheme.typography.titleMedium,
                color = when (verdict.health) {
                    // Only DOWN recolours the headline. For WARN the headline keeps the normal
                    // colour and the dot alone carries the distinction.
                    SystemHealth.DOWN -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurface
                },
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        // Detail lines render in list order; an empty list leaves only the headline row.
        verdict.details.forEach { line ->
            Text(
                line,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Each tile pairs a "—" value with the "no current message" supporting line whenever its field is
 * missing, whether the whole status is null or only that field.
 */
@Composable
private fun GatewaySection(status: GatewayStatus?, topic: String, nowMillis: Long) {
    SectionCard("Gateway") {
        ValueTile("Tillgänglighet", status?.availability ?: "—",
            supporting = if (status == null || status.availability == null) "no current message" else null)
        // The start time is in epoch seconds, so the current time is converted to seconds before
        // subtracting. For example, now = 10_000_000 ms and start = 9_400 s gives 600 s of uptime.
        ValueTile("Uppe sedan", status?.startTimeEpochSeconds?.let { elapsedLabel(nowMillis / 1000 - it) } ?: "—",
            supporting = if (status?.startTimeEpochSeconds == null) "no current message" else null)
        // When the plugin count is known but the running count is not, running defaults to 0.
        // Count 5 with running null shows "0/5".
        ValueTile("Plugins",
            status?.pluginCount?.let { "${status.pluginsRunning ?: 0}/$it" } ?: "—",
            supporting = if (status?.pluginCount == null) "no current message" else "körs")
        ValueTile("Enheter", status?.deviceCount?.toString() ?: "—",
            supporting = if (status?.deviceCount == null) "no current message" else null)
        ValueTile(
            "Senast hörd",
            status?.contact?.let { elapsedLabel(quietMillis(nowMillis, it, 0L) / 1000) } ?: "—",
            supporting = contactDescription(status?.contact),
        )
        // The configured topic is shown verbatim as a small caption, whether or not a status has
        // arrived.
        Text(
            topic,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Supporting line under "Senast hörd": whether the contact is live or saved and,
 *  when the gateway reports it, its own heartbeat interval. */
private fun contactDescription(contact: GatewayContact?): String? = when {
    // The order of branches matters. A missing contact is checked first, and a saved (non-live)
    // contact wins over the heartbeat branch, so a saved contact never shows an interval.
    contact == null -> "no current message"
    !contact.live -> "sparat"
    // The heartbeat interval is in seconds; toLong drops its fraction for elapsedLabel.
    contact.heartbeatSeconds != null -> "var ${elapsedLabel(contact.heartbeatSeconds.toLong())}"
    else -> null
}

@Composable
private fun PluginsSection(status: GatewayStatus?, nowMillis: Long) {
    // The empty-state text tells apart "no status yet" from "status received but no plugins
    // listed".
    SectionCard("Plugins") {
        val plugins = status?.plugins.orEmpty()
        if (plugins.isEmpty()) {
            Text(
                if (status == null) "Ingen information ännu." else "Gatewayen rapporterar inga plugins.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A divider goes between rows only, never above the first one.
        plugins.forEachIndexed { index, plugin ->
            if (index > 0) HorizontalDivider()
            PluginRow(plugin, nowMillis)
        }
    }
}

@Composable
private fun PluginRow(plugin: GatewayPlugin, nowMillis: Long) {
    // Each plugin renders as a header row plus optional meta, error and health lines, each omitted
    // when its data is absent.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            HealthDot(
                when {
                    // Failing or stopped is checked before unhealthy, so a plugin that is both
                    // stopped and unhealthy shows DOWN, not WARN.
                    plugin.isFailing || !plugin.isRunning -> SystemHealth.DOWN
                    plugin.isUnhealthy -> SystemHealth.WARN
                    else -> SystemHealth.OK
                },
                size = 10.dp,
            )
            // weight(1f) lets the tile take the row width left after the dot. The supporting age
            // is null when the plugin has never published.
            ValueTile(
                plugin.name,
                pluginStateLabel(plugin.state),
                plugin.lastPublishEpochSeconds?.let { valueAgeText(nowMillis, it) },
                modifier = Modifier.padding(start = 10.dp).weight(1f),
            )
        }
        // listOfNotNull drops every absent entry. A device count of exactly 1 uses the singular, a
        // restart count of 0 is hidden, and a version or protocol that is blank or literally
        // "unknown" is hidden. Devices 1, restarts 0 and version "1.2" give "1 enhet · 1.2".
        val meta = listOfNotNull(
            plugin.devices?.let { "$it ${if (it == 1) "enhet" else "enheter"}" },
            plugin.restarts?.takeIf { it > 0 }?.let { "$it omstarter" },
            plugin.version?.takeIf { it.isNotBlank() && it != "unknown" },
            plugin.protocol?.takeIf { it.isNotBlank() && it != "unknown" },
        )
        // The meta line is skipped entirely rather than rendered as an empty string.
        if (meta.isNotEmpty()) {
            Text(
                meta.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A failing plugin's last error is shown as a warning in the error color;
        // other plugins keep the muted "last error" phrasing.
        plugin.lastError?.let { error ->
            val age = plugin.lastErrorEpochSeconds?.let { " (${valueAgeText(nowMillis, it)})" }.orEmpty()
            Text(
                if (plugin.isFailing) "⚠ $error$age" else "senaste fel: $error$age",
                color = if (plugin.isFailing) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        plugin.health?.let { reason ->
            // The plugin's own reported health issue.
            val since = plugin.unhealthySinceEpochSeconds
                ?.let { " (sedan ${elapsedLabel((nowMillis / 1000 - it).coerceAtLeast(0))})" }
                .orEmpty()
            Text(
                "⚠ $reason$since",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The supporting line shows the commit only when a version string exists; the commit itself may be
 * null. The build time, Go and platform tiles appear only when the gateway reports them.
 */
@Composable
private fun VersionSection(status: GatewayStatus?) {
    val gatewayVersion = status?.version
    SectionCard("Version") {
        ValueTile("Gateway", gatewayVersion?.version ?: "—",
            supporting = if (gatewayVersion?.version == null) "no current message" else gatewayVersion.commit)
        gatewayVersion?.buildTime?.let { ValueTile("Byggd", it) }
        gatewayVersion?.go?.let { ValueTile("Go", it) }
        gatewayVersion?.platform?.let { ValueTile("Plattform", it) }
    }
}

@Composable
private fun HealthDot(health: SystemHealth, size: Dp) {
    // The colour comes from SystemHealth.color, so the verdict card and plugin rows share one
    // mapping from health to colour.
    Box(modifier = Modifier.size(size).background(health.color, CircleShape))
}

/**
 * As an expression body this `when` must be exhaustive, so adding a ConnectionState subtype fails
 * to compile until it gets a label here.
 */
private fun connectionLabel(state: ConnectionState): String = when (state) {
    is ConnectionState.Connected -> "ansluten"
    is ConnectionState.Connecting -> "ansluter…"
    is ConnectionState.Disconnected -> "inte ansluten"
    is ConnectionState.Error -> "fel"
}
