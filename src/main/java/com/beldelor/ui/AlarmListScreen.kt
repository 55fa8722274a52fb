/*
 * Shows the alarm list and one dialog that both adds and edits alarms, picking a time and a
 * volume. Two pieces of remembered state, showPicker and editingAlarm, decide whether the dialog
 * is open and whether it edits an existing alarm or adds a new one. The screen never changes the
 * list itself: confirm, delete and the row switch only call the caller's callbacks, and new alarms
 * arrive through the alarms parameter. Two helpers turn the 24-hour time into 12-hour text and the
 * volume into a percentage or "Vibrate".
 */
package com.beldelor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.tooling.preview.Preview
import com.beldelor.ui.theme.BeldeLorTheme
import kotlin.math.roundToInt

@Composable
fun AlarmListScreen(
    alarms: List<UiAlarm>,
    onAdd: (UiAlarm) -> Unit,
    onEdit: (old: UiAlarm, new: UiAlarm) -> Unit,
    onToggleEnabled: (alarm: UiAlarm, enabled: Boolean) -> Unit,
    onDelete: (UiAlarm) -> Unit,
) {
    // While showPicker is true, a null editingAlarm means add mode and a non-null one means edit
    // mode, so both values must be set together on every path that opens the dialog.
    var showPicker by remember { mutableStateOf(false) }
    var editingAlarm by remember { mutableStateOf<UiAlarm?>(null) }

    // The add button sets editingAlarm to null before opening the dialog, so a leftover value from
    // an earlier edit cannot turn an add into an edit.
    Scaffold(
        topBar = AlarmListScreenLambdas.topBar,
        floatingActionButton = {
            FloatingActionButton(onClick = { editingAlarm = null; showPicker = true }, content = AlarmListScreenLambdas.addIcon)
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (alarms.isEmpty()) {
                item(content = AlarmListScreenLambdas.emptyListMessage)
            } else {
                // Each row is keyed by its minuteOfDay, and lazy list keys must be unique, so the
                // caller must not pass two alarms with the same minuteOfDay.
                items(alarms, key = { it.minuteOfDay }) { alarm ->
                    AlarmRow(
                        alarm = alarm,
                        onTap = { editingAlarm = alarm; showPicker = true },
                        onToggleEnabled = { onToggleEnabled(alarm, it) },
                    )
                }
            }
        }
    }

    if (showPicker) {
        // editingAlarm is a delegated var, which Kotlin cannot smart-cast, so it is copied into a
        // local val before its fields are read.
        val editing = editingAlarm
        // The dialog starts at 8:00 with full volume when adding, and at the alarm's own values
        // when editing.
        TimePickerDialog(
            initialHour = editing?.hour ?: 8,
            initialMinute = editing?.minute ?: 0,
            initialVolume = editing?.volume ?: 1.0f,
            showDelete = editing != null,
            onConfirm = { h, m, v ->
                val newAlarm = UiAlarm(hour = h, minute = m, volume = v, enabled = editingAlarm?.enabled ?: true)
                val old = editingAlarm
                if (old != null) onEdit(old, newAlarm) else onAdd(newAlarm)
                showPicker = false
            },
            onDelete = {
                editingAlarm?.let { onDelete(it) }
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Tapping anywhere on the card opens the editor, while the switch reports only its new checked
 * state through onToggleEnabled.
 */
@Composable
private fun AlarmRow(alarm: UiAlarm, onTap: () -> Unit, onToggleEnabled: (Boolean) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable { onTap() }) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                formatDisplayTime(alarm.hour, alarm.minute),
                modifier = Modifier.weight(1f),
                fontSize = 32.sp,
                fontWeight = FontWeight.Light,
            )
            Text(
                formatVolumeLabel(alarm.volume),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(14.dp))
            Switch(checked = alarm.enabled, onCheckedChange = onToggleEnabled)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerDialog(
    initialHour: Int,
    initialMinute: Int,
    initialVolume: Float,
    showDelete: Boolean,
    onConfirm: (hour: Int, minute: Int, volume: Float) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // These values are remembered only while the dialog is in composition; closing it drops the
    // state, so each opening starts again from the initial values passed in. is24Hour is false to
    // match the AM/PM text in the rows.
    val state = rememberTimePickerState(initialHour = initialHour, initialMinute = initialMinute, is24Hour = false)
    var volume by remember { mutableFloatStateOf(initialVolume) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The delete button appears only in edit mode, because onDelete does nothing when
                // editingAlarm is null.
                if (showDelete) {
                    TextButton(onClick = onDelete, content = AlarmListScreenLambdas.deleteLabel)
                    Spacer(Modifier.width(8.dp))
                }
                TextButton(onClick = onDismiss, content = AlarmListScreenLambdas.cancelLabel)
                Spacer(Modifier.width(8.dp))
                // The hour, minute and volume are read when OK is clicked, so the callback gets
                // whatever the user last picked.
                TextButton(onClick = { onConfirm(state.hour, state.minute, volume) }, content = AlarmListScreenLambdas.okLabel)
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                TimePicker(state = state)
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(formatVolumeLabel(volume), modifier = Modifier.width(64.dp), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    // 9 steps give 10% increments between 0 and 1
                    Slider(
                        value = volume,
                        onValueChange = { volume = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 0f..1f,
                        steps = 9,
                    )
                }
            }
        },
    )
}

/**
 * Turns a 24-hour hour from 0 to 23 into 12-hour text: (0, 5) gives "12:05 AM", (12, 0) gives
 * "12:00 PM", and (13, 7) gives "1:07 PM".
 */
internal fun formatDisplayTime(hour: Int, minute: Int): String {
    val h = when {
        hour == 0 -> 12
        hour > 12 -> hour - 12
        else -> hour
    }
    val amPM = if (hour < 12) "AM" else "PM"
    return "%d:%02d %s".format(h, minute, amPM)
}

private fun formatVolumeLabel(volume: Float): String {
    // A volume at or below this small threshold counts as silent. The slider's lowest step gives
    // exactly 0, which shows "Vibrate".
    if (volume <= 0.0001f) return "Vibrate"
    // Rounding hides float error from the slider steps: 0.29999f becomes 30, shown as "30%".
    val pct = (volume * 100).roundToInt()
    return "$pct%"
}

/**
 * This preview and the next render the screen with and without alarms inside the app theme.
 */
@Preview
@Composable
private fun PreviewAlarmList() { BeldeLorTheme(content = AlarmListScreenLambdas.alarmListPreview) }

@Preview
@Composable
private fun PreviewEmptyList() { BeldeLorTheme(content = AlarmListScreenLambdas.emptyListPreview) }
