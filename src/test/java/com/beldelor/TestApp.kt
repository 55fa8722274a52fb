/*
 * Shared test plumbing: every launch goes through launchWith, which seeds the store and records
 * the scenario until closeLaunched ends it. Checks read the store back and poll through a
 * ComposeTestRule while the main looper runs.
 */
package com.beldelor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldelor.data.Alarm
import com.beldelor.data.AlarmStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** The app's store; its DataStore outlives each test, so each test starts by saving its own list. */
val store get() = AlarmStore(ApplicationProvider.getApplicationContext())

/**
 * This list is shared by every test in the process, so closeLaunched must run after each one.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchWith(vararg alarms: Alarm): ActivityScenario<MainActivity> {
    // The save completes before launch, so the activity's first read already sees this list.
    runBlocking { store.save(alarms.toList()) }
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Closes the activities a test started: one left open keeps Compose from settling in later tests. */
fun closeLaunched() {
    launched.forEach { it.close() }
    launched.clear()
}

/**
 * Takes the flow's current value and returns it, rather than collecting further updates.
 */
fun stored() = runBlocking { store.alarms.first() }

/** Waits with the main looper running, since the store's edits and the app's coroutines need it. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(5_000) {
    ShadowLooper.idleMainLooper()
    condition()
}

/** Moves the open dialog's volume slider. */
fun ComposeTestRule.setDialogVolume(volume: Float) {
    // Matches the only node that offers SetProgress, the slider, and calls the action with the new
    // value.
    onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(volume) }
}
