/*
 * Writes and reads the app's DataStore directly to check AlarmStore's stored text and its fallback
 * for text it cannot parse.
 */
package com.beldelor.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun savesSortedJsonAndReadsItBack() = runBlocking {
        AlarmStore(context).save(listOf(Alarm(19, 30, 0f, false), Alarm(7, 5)))
        // The text is sorted by time, and Alarm(7, 5) is written without volume or enabled because
        // it keeps the defaults.
        assertEquals(
            """[{"hour":7,"minute":5},{"hour":19,"minute":30,"volume":0.0,"enabled":false}]""",
            context.dataStore.data.first()[ALARMS_KEY],
        )
        assertEquals(listOf(Alarm(7, 5), Alarm(19, 30, 0f, false)), AlarmStore(context).alarms.first())
    }

    @Test
    fun unreadableTextGivesNoAlarms() = runBlocking {
        // Writes raw text under the alarms key, skipping AlarmStore's own encoding.
        context.dataStore.edit { it[ALARMS_KEY] = "not json" }
        // Unparseable text reads back as an empty list instead of throwing.
        assertEquals(emptyList<Alarm>(), AlarmStore(context).alarms.first())
    }
}
