/*
 * Checks scheduling end to end against Robolectric's AlarmManager, text-to-speech, vibrator and
 * notification shadows. The UI tests change alarms through the screen and then poll scheduled. The
 * firing tests schedule directly, fire the single alarm and run the speech engine's init by hand.
 * Exact-alarm access is granted before each test and revoked only where the missing-access path is
 * checked.
 */
package com.beldelor.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Vibrator
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.beldelor.await
import com.beldelor.closeLaunched
import com.beldelor.data.Alarm
import com.beldelor.launchWith
import com.beldelor.setDialogVolume
import com.beldelor.stored
import com.beldelor.ui.formatDisplayTime
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After
    fun close() = closeLaunched()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadows the same system service that the app schedules through.
     */
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /** The times set, each checked to be the alarm's next occurrence. */
    private fun scheduled(vararg expected: Alarm): Boolean {
        val now = System.currentTimeMillis()
        val set = alarmManager.scheduledAlarms
        // The size check means that a disabled, deleted or replaced alarm must not remain set.
        return set.size == expected.size && set.all { it.type == AlarmManager.RTC_WAKEUP } &&
            expected.all { alarm ->
                set.any {
                    val at = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
                    // The window is the next 24 hours. For example, a 10:00 alarm checked at
                    // 10:00:30 is set for tomorrow at 10:00:00, 86,370,000 ms ahead, which passes.
                    it.triggerAtTime in (now + 1)..(now + 86_400_000) && at[Calendar.SECOND] == 0 &&
                        at[Calendar.HOUR_OF_DAY] == alarm.hour && at[Calendar.MINUTE] == alarm.minute
                }
            }
    }

    /**
     * Seconds are dropped, so alarmAt(-60) falls an hour back and is due tomorrow, while
     * alarmAt(60) is due within the next hour.
     */
    private fun alarmAt(offsetMinutes: Int, enabled: Boolean = true): Alarm {
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, offsetMinutes) }
        return Alarm(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], 1.0f, enabled)
    }

    private fun fire() {
        // single fails unless exactly one alarm is set, and idling then runs the receiver's queued
        // work.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun appSetsReplacesAndCancelsExactAlarms() {
        val ahead = alarmAt(60)
        val passed = alarmAt(-60)
        val off = alarmAt(180, enabled = false)
        launchWith(passed, ahead, off)
        // The passed alarm is still set, for tomorrow, while the disabled one never is.
        rule.await { scheduled(passed, ahead) }

        rule.onNodeWithText(formatDisplayTime(ahead.hour, ahead.minute)).performClick()
        rule.setDialogVolume(0f)
        rule.onNodeWithText("OK").performClick()
        // Setting the volume to 0 reschedules the alarm, and the replaced PendingIntent's saved
        // intent must now carry volume 0.
        rule.await {
            scheduled(passed, ahead) && alarmManager.scheduledAlarms.any {
                shadowOf(it.operation).savedIntent.getFloatExtra(AlarmScheduler.EXTRA_VOLUME, 1f) == 0f
            }
        }

        // The switches follow sorted order, so the passed alarm's index among the three sorted
        // alarms picks its toggle. Turning it off cancels it.
        rule.onAllNodes(isToggleable())[listOf(passed, ahead, off).sorted().indexOf(passed)].performClick()
        rule.await { scheduled(ahead) }

        rule.onNodeWithText(formatDisplayTime(ahead.hour, ahead.minute)).performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.await { scheduled() }

        rule.onNodeWithContentDescription("Add alarm").performClick()
        rule.onNodeWithText("OK").performClick()
        // The new alarm defaults to 8:00 and enabled, and it is the only one left.
        rule.await { scheduled(Alarm(8, 0)) }
    }

    @Test
    fun editingAnAlarmThatIsOffOntoAnotherCancelsTheOneItReplaces() {
        // Moving the disabled 7:00 alarm onto 8:00 replaces the enabled 8:00 one, so 8:00 must be
        // cancelled even though the edited alarm is off.
        launchWith(Alarm(7, 0, 1.0f, false), Alarm(8, 0))
        rule.await { scheduled(Alarm(8, 0)) }
        rule.onNodeWithText("7:00 AM").performClick()
        rule.onNodeWithContentDescription("8 o'clock").performClick()
        rule.onNodeWithText("OK").performClick()
        rule.await { stored() == listOf(Alarm(8, 0, 1.0f, false)) && scheduled() }
    }

    @Test
    fun withoutExactAccessOpensSettingsOnceAndSetsNothing() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val scenario = launchWith(alarmAt(60))
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Drains every started activity. Pausing and resuming must not open the exact-alarm
        // settings a second time.
        val started = generateSequence { shadowOf(context).nextStartedActivity }.map { it.action }.toList()
        assertEquals(1, started.count { it == Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM })
        // Calls scheduleAll directly, so its own access check is what keeps it from setting
        // anything.
        AlarmScheduler.scheduleAll(context, listOf(alarmAt(60)))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun firingSpeaksTheTimeNotifiesAndSetsTheNextDay() {
        val alarm = Alarm(13, 5, 0.5f)
        AlarmScheduler.scheduleAll(context, listOf(alarm))
        fire()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Calls the captured init listener with SUCCESS, which runs the speak path.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("1:05 PM", tts.lastSpokenText)
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        // Idling delivers the completion that calls finish, after which the engine must be shut
        // down.
        ShadowLooper.idleMainLooper()
        assertTrue(tts.isShutdown)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("1:05 PM", notification.extras.getString(Notification.EXTRA_TEXT))
        // After firing, the same alarm is set again for its next occurrence.
        assertTrue(scheduled(alarm))
    }

    @Test
    fun firingAtVolumeZeroVibratesInstead() {
        AlarmScheduler.scheduleAll(context, listOf(Alarm(7, 0, 0f)))
        fire()
        assertTrue(shadowOf(context.getSystemService(Vibrator::class.java)).isVibrating)
        // The vibrate path never creates a speech engine.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }
}
