/*
 * Shows an editable form for the broker connection settings that [BrokerSettingsRepository]
 * stores. On entry, a one-time effect loads the saved [BrokerSettings] into six pieces of local
 * Compose state, and the fields and switch edit that state directly. Save turns the state back
 * into a [BrokerSettings], falling back to default values for numbers that don't parse. It then
 * stores them on a coroutine and only afterwards calls onBack. Fixed version tiles sit below the
 * form.
 */
package se.bellelin.bredoren.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import se.bellelin.bredoren.mqtt.BrokerSettings
import se.bellelin.bredoren.mqtt.BrokerSettingsRepository
import se.bellelin.bredoren.ui.components.ValueTile

/**
 * Broker endpoint, credentials and message-age window, loaded from and saved through
 * [BrokerSettingsRepository]; Save stores the values and returns to the previous screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrokerSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions, and it is built from the
    // application context rather than the local one.
    val repository = remember { BrokerSettingsRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var host by remember { mutableStateOf("") }
    // Port and max age are held as strings so the fields can hold empty or partial input; they
    // become numbers only when Save is pressed.
    var port by remember { mutableStateOf("") }
    var useTls by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var maxAge by remember { mutableStateOf("") }

    // The key is the remembered repository, so this runs once when the screen enters composition.
    // Because the assignments happen after load returns, anything typed before loading finishes is
    // overwritten by the saved values.
    LaunchedEffect(repository) {
        val saved = repository.load()
        host = saved.host
        port = saved.port.toString()
        useTls = saved.useTls
        username = saved.username
        password = saved.password
        maxAge = saved.maxMessageAgeMinutes.toString()
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { BrokerSettingsTitle() },
                navigationIcon = { IconButton(onClick = onBack) { BackArrowLabel() } },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
            OutlinedTextField(
                port, { port = it }, Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // weight(1f) lets the label take the spare width, which pushes the switch to the row's
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("TLS", modifier = Modifier.weight(1f))
                Switch(checked = useTls, onCheckedChange = { useTls = it })
            }
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            // The transformation only masks what is drawn; the password state still holds the
            // plain text that gets saved.
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(
                maxAge, { maxAge = it }, Modifier.fillMaxWidth(), label = { Text("Max message age (min)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Numeric fields are trimmed before parsing, so " 8883 " saves as 8883. Empty or
            // non-numeric text such as "abc" falls back to the value in a default-constructed
            // BrokerSettings. Host, username and password are saved exactly as typed.
            Button(onClick = {
                val defaults = BrokerSettings()
                val settings = BrokerSettings(
                    host = host,
                    port = port.trim().toIntOrNull() ?: defaults.port,
                    useTls = useTls,
                    username = username,
                    password = password,
                    maxMessageAgeMinutes = maxAge.trim().toIntOrNull() ?: defaults.maxMessageAgeMinutes,
                )
                scope.launch {
                    // onBack runs only after save returns, so leaving the screen waits for the
                    // store. If save throws, onBack is never reached.
                    repository.save(settings)
                    onBack()
                }
            }) { SaveLabel() }
            // The tiles sit inside the scrolling column, below the Save button.
            VersionTiles()
        }
    }
}

@Composable
private fun BrokerSettingsTitle() {
    Text("Broker settings")
}

@Composable
private fun BackArrowLabel() {
    // The back control is a text arrow sized with headlineSmall, not an icon.
    Text("←", style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun RowScope.SaveLabel() {
    Text("Save")
}

@Composable
private fun ColumnScope.VersionTiles() {
    ValueTile("Version", "5.9")
    ValueTile("Build", "release")
    ValueTile("Commit", "473f2ae")
    ValueTile("Built", "2026-10-14 17:35 UTC")
}
