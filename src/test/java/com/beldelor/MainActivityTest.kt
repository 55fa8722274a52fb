/*
 * Drives MainActivity under Robolectric through a Compose rule. Each test seeds the store with
 * launchWith, acts on the screen by text, content description or toggle, then polls until the
 * stored list matches. The rule is empty because ActivityScenario launches the activity, and close
 * ends every launch so the next test can settle.
 */
package com.beldelor

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldelor.data.Alarm
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After
    fun close() = closeLaunched()

    /**
     * Compares the whole list in order, polling for up to five seconds.
     */
    private fun awaitStored(vararg expected: Alarm) = rule.await { stored() == expected.toList() }

    @Test
    fun opensWithStoredAlarmsSortedByTime() {
        launchWith(Alarm(19, 30, 0f, true), Alarm(7, 5, 0.5f, false))
        rule.onNodeWithText("Time Sayer").assertExists()
        // Comparing vertical positions checks display order: 7:05 AM must sit above 7:30 PM even
        // though it was saved second.
        val morning = rule.onNodeWithText("7:05 AM").fetchSemanticsNode().positionInRoot.y
        val evening = rule.onNodeWithText("7:30 PM").fetchSemanticsNode().positionInRoot.y
        assertTrue(morning < evening)
        // A volume of 0.5 shows as 50%, while 0f shows Vibrate instead of a percentage.
        rule.onNodeWithText("50%").assertExists()
        rule.onNodeWithText("Vibrate").assertExists()
        // The toggles follow sorted order, so the first belongs to the disabled 7:05 alarm.
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun opensEmptyAndAsksForNotifications() {
        launchWith().onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The activity asks for notification permission at launch, and Robolectric records
            // that request.
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
        }
        rule.onNodeWithText("No alarms yet").assertExists()
    }

    @Test
    fun addStartsAtEightFullVolumeReplacesSameMinuteAndCancelStoresNothing() {
        launchWith(Alarm(8, 0, 0.5f, false))
        rule.onNodeWithContentDescription("Add alarm").performClick()
        // A new alarm starts at 8:00 and full volume. Saving it replaces the stored disabled 8:00
        // alarm with an enabled one.
        rule.onNodeWithText("100%").assertExists()
        rule.onNodeWithText("OK").performClick()
        awaitStored(Alarm(8, 0, 1.0f, true))
        rule.onNodeWithText("100%").assertExists()

        rule.onNodeWithContentDescription("Add alarm").performClick()
        // Moving the slider before pressing Cancel proves that dialog edits are dropped: the
        // stored volume stays at 1.0.
        rule.setDialogVolume(0f)
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("OK").assertDoesNotExist()
        awaitStored(Alarm(8, 0, 1.0f, true))
    }

    @Test
    fun editOpensWithItsValuesAndKeepsItsSwitch() {
        launchWith(Alarm(7, 5, 0.5f, false))
        rule.onNodeWithText("7:05 AM").performClick()
        // One 50% label comes from the list row and the other from the open dialog.
        rule.onAllNodesWithText("50%").assertCountEquals(2)
        rule.setDialogVolume(0f)
        rule.onNodeWithText("OK").performClick()
        // Editing changes only the volume, and the alarm's disabled switch is kept.
        awaitStored(Alarm(7, 5, 0f, false))
        rule.onNodeWithText("Vibrate").assertExists()
    }

    @Test
    fun switchOffAndOnIsStored() {
        launchWith(Alarm(7, 5, 0.5f, true))
        rule.onNode(isToggleable()).performClick()
        awaitStored(Alarm(7, 5, 0.5f, false))
        rule.onNode(isToggleable()).performClick()
        awaitStored(Alarm(7, 5, 0.5f, true))
    }

    @Test
    fun deleteFromDialogRemovesIt() {
        launchWith(Alarm(7, 5, 0.5f, true), Alarm(9, 0, 1.0f, true))
        rule.onNodeWithText("7:05 AM").performClick()
        // Delete sits inside the edit dialog, and only the other alarm may remain.
        rule.onNodeWithText("Delete").performClick()
        awaitStored(Alarm(9, 0, 1.0f, true))
        rule.onNodeWithText("7:05 AM").assertDoesNotExist()
    }
}
