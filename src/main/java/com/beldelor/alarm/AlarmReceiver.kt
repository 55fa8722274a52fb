/*
 * Handles a fired alarm broadcast: it rebuilds the alarm from the extras AlarmScheduler set,
 * schedules the next occurrence, posts a notification, then either vibrates or speaks. Speaking
 * keeps the broadcast open through goAsync until the engine reports done or error, or fails to
 * start. At that point finish shuts the engine down and ends the broadcast.
 */
package com.beldelor.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.beldelor.R
import com.beldelor.data.Alarm
import com.beldelor.ui.formatDisplayTime

/**
 * Goes off at an alarm's time: says the time aloud at the alarm's volume (vibrates at 0), posts a
 * notification and sets the same alarm for the next day, since alarms recur daily.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras fall back to midnight at full volume. AlarmScheduler.pendingIntent always
        // puts all three.
        val alarm = Alarm(
            intent.getIntExtra(AlarmScheduler.EXTRA_HOUR, 0),
            intent.getIntExtra(AlarmScheduler.EXTRA_MINUTE, 0),
            intent.getFloatExtra(AlarmScheduler.EXTRA_VOLUME, 1.0f),
        )
        val time = formatDisplayTime(alarm.hour, alarm.minute)
        // At firing, the alarm's minute has already begun, so scheduleAll finds today's time not
        // ahead and sets tomorrow's instead. It reuses the same minuteOfDay request code, which
        // replaces the fired PendingIntent.
        AlarmScheduler.scheduleAll(context, listOf(alarm))
        // The notification ID is also minuteOfDay, so a later firing of the same alarm replaces
        // its old notification instead of adding another.
        notify(context, time, alarm.minuteOfDay)
        // The same threshold as the list's "Vibrate" label
        if (alarm.volume <= 0.0001f) {
            // The timings run off, on, off, on in milliseconds: no delay, then three 600 ms buzzes
            // split by 300 ms pauses. The -1 means no repeat.
            context.getSystemService(Vibrator::class.java)
                .vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 300, 600, 300, 600), -1))
        } else {
            // The application context is passed because the engine outlives this onReceive call.
            speak(context.applicationContext, time, alarm.volume, goAsync())
        }
    }

    private fun notify(context: Context, time: String, id: Int) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val name = context.getString(R.string.app_name)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH))
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(name)
            .setContentText(time)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    /** Keeps the receiver alive until speaking ends, then releases the engine. */
    private fun speak(context: Context, time: String, volume: Float, pending: PendingResult) {
        lateinit var tts: TextToSpeech
        fun finish() {
            tts.shutdown()
            pending.finish()
        }
        tts = TextToSpeech(context) { status ->
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = finish()
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = finish()
            })
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
            // If init failed, speak is never tried. Either failure finishes at once instead of
            // waiting for a listener callback. QUEUE_FLUSH drops anything already queued, and the
            // time string doubles as the utterance ID.
            if (status != TextToSpeech.SUCCESS ||
                tts.speak(time, TextToSpeech.QUEUE_FLUSH, params, time) != TextToSpeech.SUCCESS
            ) finish()
        }
    }

    private companion object {
        const val CHANNEL_ID = "alarms"
    }
}
