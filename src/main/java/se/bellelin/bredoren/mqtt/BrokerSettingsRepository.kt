/*
 * Reads and writes broker connection settings in a preferences DataStore reached through the
 * context. Saving writes the normalized settings key by key in one edit. Loading and observing map
 * each preferences snapshot back through fromPreferences, which fills absent keys from a default
 * BrokerSettings and normalizes again.
 */
package se.bellelin.bredoren.mqtt

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class BrokerSettingsRepository(private val context: Context) {
    suspend fun load(): BrokerSettings {
        // Only the current snapshot is read: first() suspends until the DataStore emits once.
        return fromPreferences(context.brokerDataStore.data.first())
    }

    fun observe(): Flow<BrokerSettings> {
        // A new BrokerSettings is emitted each time the stored preferences are emitted again.
        return context.brokerDataStore.data.map { preferences ->
            fromPreferences(preferences)
        }
    }

    suspend fun save(settings: BrokerSettings) {
        val normalized = settings.normalized()
        context.brokerDataStore.edit { preferences ->
            preferences[HOST_KEY] = normalized.host
            preferences[PORT_KEY] = normalized.port
            preferences[USE_TLS_KEY] = normalized.useTls
            preferences[USERNAME_KEY] = normalized.username
            preferences[PASSWORD_KEY] = normalized.password
            preferences[MAX_MESSAGE_AGE_MINUTES_KEY] = normalized.maxMessageAgeMinutes
        }
    }

    private fun fromPreferences(prefs: Preferences): BrokerSettings {
        // Each missing key falls back on its own, so partly saved data still loads.
        val defaults = BrokerSettings()

        return BrokerSettings(
            host = prefs[HOST_KEY] ?: defaults.host,
            port = prefs[PORT_KEY] ?: defaults.port,
            useTls = prefs[USE_TLS_KEY] ?: defaults.useTls,
            username = prefs[USERNAME_KEY] ?: defaults.username,
            password = prefs[PASSWORD_KEY] ?: defaults.password,
            maxMessageAgeMinutes = prefs[MAX_MESSAGE_AGE_MINUTES_KEY] ?: defaults.maxMessageAgeMinutes,
        ).normalized()
    }
}
