/*
 * Persists the alarm list as one JSON string in a Preferences DataStore and exposes it as a Flow;
 * both reading and saving sort by time of day.
 */
package com.beldelor.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

internal val Context.dataStore by preferencesDataStore(name = "alarms")

/** The alarm list, stored as one JSON string. */
internal val ALARMS_KEY = stringPreferencesKey("alarms")

class AlarmStore(private val context: Context) {

    // Read IOExceptions become empty preferences, so the key falls back to "[]" and an empty list;
    // other errors propagate.
    val alarms: Flow<List<Alarm>> = context.dataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            val raw = prefs[ALARMS_KEY] ?: "[]"
            // Malformed JSON yields an empty list rather than ending the flow.
            try {
                Json.decodeFromString<List<Alarm>>(raw).sorted()
            } catch (e: Exception) {
                emptyList()
            }
        }

    suspend fun save(alarms: List<Alarm>) {
        context.dataStore.edit { prefs ->
            prefs[ALARMS_KEY] = Json.encodeToString(alarms.sorted())
        }
    }
}
