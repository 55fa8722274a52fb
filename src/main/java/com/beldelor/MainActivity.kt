/*
 * Hosts the Compose alarm list and turns each user action into a new list of alarms. That list is
 * deduplicated by minute, saved to AlarmStore and then handed to AlarmScheduler. The add, edit,
 * toggle and delete callbacks each build their list from the latest snapshot collected from the
 * store. onResume reschedules everything from storage, but only once exact-alarm permission is
 * granted.
 */
package com.beldelor

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldelor.alarm.AlarmScheduler
import com.beldelor.data.Alarm
import com.beldelor.data.AlarmStore
import com.beldelor.ui.AlarmListScreen
import com.beldelor.ui.UiAlarm
import com.beldelor.ui.theme.BeldeLorTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var store: AlarmStore

    /**
     * Set when the exact-alarm settings page is opened and never reset, so this activity instance
     * opens that page at most once.
     */
    private var exactAlarmPromptShown = false

    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 权限结果不影响闹钟排程；被拒绝时系统会抑制通知 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AlarmStore(applicationContext)
        requestNotificationPermission()

        setContent {
            BeldeLorTheme {
                // Until the store's first emission, alarms is empty, so any callback fired that
                // early builds its new list from an empty list.
                val alarms by store.alarms.collectAsStateWithLifecycle(initialValue = emptyList())
                val uiAlarms = alarms.map { it.toUiAlarm() }
                // Nothing is cancelled here; if an alarm already exists at the same minute,
                // saveAndSchedule drops it because the new one comes last.
                val onAdd: (UiAlarm) -> Unit = { alarm -> saveAndSchedule(alarms + alarm.toAlarm()) }
                // The old alarm is cancelled before it is dropped from the list, because
                // scheduleAll only sees the new list and would never cancel it. So is any alarm set
                // at the new minute, which the edited one replaces even when it is switched off.
                val onEdit: (UiAlarm, UiAlarm) -> Unit = { old, fresh ->
                    val oldAlarm = old.toAlarm()
                    AlarmScheduler.cancel(this, oldAlarm)
                    AlarmScheduler.cancel(this, fresh.toAlarm())
                    saveAndSchedule(alarms.filterNot { it == oldAlarm } + fresh.toAlarm())
                }
                // Only the enabled flag changes; the old schedule is cancelled first so that
                // switching off leaves nothing pending from this call.
                val onToggle: (UiAlarm, Boolean) -> Unit = { alarm, enabled ->
                    val oldAlarm = alarm.toAlarm()
                    val toggled = alarm.copy(enabled = enabled).toAlarm()
                    AlarmScheduler.cancel(this, oldAlarm)
                    saveAndSchedule(alarms.filterNot { it == oldAlarm } + toggled)
                }
                // Matching uses data-class equality, so every stored alarm equal to this one is
                // removed.
                val onDelete: (UiAlarm) -> Unit = { alarm ->
                    val oldAlarm = alarm.toAlarm()
                    AlarmScheduler.cancel(this, oldAlarm)
                    saveAndSchedule(alarms.filterNot { it == oldAlarm })
                }
                AlarmListScreen(
                    alarms = uiAlarms,
                    onAdd = onAdd,
                    onEdit = onEdit,
                    onToggleEnabled = onToggle,
                    onDelete = onDelete,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (checkExactAlarmPermission()) {
            lifecycleScope.launch { AlarmScheduler.scheduleAll(this@MainActivity, store.alarms.first()) }
        }
    }

    private fun saveAndSchedule(alarms: List<Alarm>) {
        // 同一分钟只保留最后出现的闹钟，并保持原有顺序
        val unique = alarms.asReversed().distinctBy { it.minuteOfDay }.asReversed()
        lifecycleScope.launch {
            store.save(unique)
            // Scheduling uses the list read back from the store after saving, not the local unique
            // list.
            AlarmScheduler.scheduleAll(this@MainActivity, store.alarms.first())
        }
    }

    /**
     * Android 12+ 精确闹钟需要「闹钟与提醒」专用授权。未授权时跳转系统设置，本次跳过排程。
     */
    private fun checkExactAlarmPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(AlarmManager::class.java)
            if (!alarmManager.canScheduleExactAlarms()) {
                // 只跳转一次设置页，避免每次 onResume 都重复打开
                if (!exactAlarmPromptShown) {
                    exactAlarmPromptShown = true
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                }
                // Returning false makes onResume skip scheduling until the user grants permission;
                // below Android 12 the check always passes.
                return false
            }
        }
        return true
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The result callback ignores the outcome, so a refusal does not stop alarms being
            // saved or scheduled.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/** data 层 Alarm 与 ui 层 UiAlarm 的字段一致，仅用于界面渲染。 */
private fun Alarm.toUiAlarm(): UiAlarm = UiAlarm(hour, minute, volume, enabled)

/**
 * The conversion copies fields one to one, so a UiAlarm made by toUiAlarm converts back to an
 * Alarm equal to the stored one, which the filterNot calls rely on.
 */
private fun UiAlarm.toAlarm(): Alarm = Alarm(hour, minute, volume, enabled)
