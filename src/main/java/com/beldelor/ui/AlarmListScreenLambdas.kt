/*
 * Holds the fixed composable lambdas that the alarm list screen passes into Material3 slots, plus
 * two previews that render AlarmListScreen. Each lambda lives in a val, so there is one instance
 * per process and recomposition always receives the same object. The previews pass their callbacks
 * by position, and the two two-argument lambdas must stay in the slots AlarmListScreen declares
 * for them. The tests look up these texts and the "Add alarm" description, so changing any string
 * here breaks them.
 */
package com.beldelor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Opting in is required because TopAppBar is an experimental Material3 API, and the build rejects
 * its use without it.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object AlarmListScreenLambdas {
    /**
     * MainActivityTest finds the screen by this exact title text.
     */
    internal val title: @Composable () -> Unit = {
        Text("Time Sayer")
    }

    /**
     * Passes the title lambda held above, so the same instance is reused on every recomposition
     * instead of a new one being created.
     */
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(title = title)
    }

    /**
     * The icon shows no visible label, so screen readers rely on this content description.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add alarm")
    }

    // Shown when there are no alarms
    internal val emptyListMessage: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 40.dp),
            contentAlignment = Alignment.Center
        ) {
            // Takes its colour and style from the theme, so the placeholder follows theme changes.
            Text(
                "No alarms yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    /**
     * Cancel closes the dialog without storing its edits, and the tests press it by this text.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The tests confirm the add and edit dialogs by clicking this exact label.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    // Screen filled with sample alarms and no-op callbacks
    internal val alarmListPreview: @Composable () -> Unit = {
        AlarmListScreen(
            listOf(
                UiAlarm(7, 0, 0.5f, true),
                UiAlarm(8, 30, 1.0f, false),
                UiAlarm(12, 0, 0.2f, true),
                UiAlarm(17, 45, 0.8f, true)
            ),
            {},
            { _, _ -> },
            { _, _ -> },
            {}
        )
    }

    // Screen with an empty alarm list and no-op callbacks
    internal val emptyListPreview: @Composable () -> Unit = {
        AlarmListScreen(
            emptyList(),
            {},
            { _, _ -> },
            { _, _ -> },
            {}
        )
    }
}
