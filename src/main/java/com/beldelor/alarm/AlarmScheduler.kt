/*
 * Turns alarms into exact AlarmManager alarms and removes them again. Both scheduleAll and cancel
 * build their PendingIntent through pendingIntent, whose request code is the alarm's minute of
 * day, so setting an alarm again replaces the earlier one. AlarmReceiver reads the three extras
 * back when the alarm fires.
 */
package com.beldelor.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.beldelor.data.Alarm
import java.util.Calendar

/** Sets each alarm's exact AlarmManager alarm; AlarmReceiver says the time when it goes off. */
object AlarmScheduler {
    const val EXTRA_HOUR = "hour"
    const val EXTRA_MINUTE = "minute"
    const val EXTRA_VOLUME = "volume"

    /**
     * Sets every enabled alarm at its next occurrence: today if its minute is still ahead, else
     * tomorrow. Without exact-alarm access (Android 12+) nothing is set; MainActivity asks for it.
     */
    fun scheduleAll(context: Context, alarms: List<Alarm>) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return
        for (alarm in alarms.filter { it.enabled }) {
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, alarm.hour)
                set(Calendar.MINUTE, alarm.minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Example: at 09:30, alarms for 09:30 and 07:00 are not ahead, so they move to
                // tomorrow, while a 10:15 alarm stays today. The add call rolls over month and
                // year ends.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
            }
            // RTC_WAKEUP fires at wall-clock time and wakes the device, and the WhileIdle variant
            // still fires in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, pendingIntent(context, alarm))
        }
    }

    fun cancel(context: Context, alarm: Alarm) {
        // Matching ignores extras, so an alarm whose volume changed still cancels by its minute.
        context.getSystemService(AlarmManager::class.java).cancel(pendingIntent(context, alarm))
    }

    // 以分钟数作 requestCode：每分钟只有一个闹钟，取消时能找到同一个 PendingIntent
    private fun pendingIntent(context: Context, alarm: Alarm): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra(EXTRA_HOUR, alarm.hour)
            .putExtra(EXTRA_MINUTE, alarm.minute)
            .putExtra(EXTRA_VOLUME, alarm.volume)
        return PendingIntent.getBroadcast(
            context, alarm.minuteOfDay, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
