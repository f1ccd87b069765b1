/*
 * Declares the Context preferences DataStore "broker_settings" and one typed key per
 * BrokerSettings field, so settings are stored and read under matching names and types.
 */
@file:JvmName("BrokerSettingsKt")

package se.bellelin.bredoren.mqtt

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The property delegate keeps a single DataStore per name, so a second DataStore named
 * broker_settings must not be created.
 */
internal val Context.brokerDataStore by preferencesDataStore(name = "broker_settings")

internal val HOST_KEY = stringPreferencesKey("host")
internal val PORT_KEY = intPreferencesKey("port")
internal val USE_TLS_KEY = booleanPreferencesKey("use_tls")
internal val USERNAME_KEY = stringPreferencesKey("username")
internal val PASSWORD_KEY = stringPreferencesKey("password")
internal val MAX_MESSAGE_AGE_MINUTES_KEY = intPreferencesKey("max_message_age_minutes")
