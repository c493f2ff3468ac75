/*
 * Checks where MainActivity lands on start. A launcher intent opens the protection tab, and every
 * tab is reachable through its tagged navigation item. The notification's journal extra opens the
 * journal directly.
 */
package com.elritro.nezvoni

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.elritro.nezvoni.notifications.StatusNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun launcherOpensProtectionAndEverySectionIsReachable() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.window.decorView

        assertEquals(MainActivity.Tab.PROTECTION, activity.currentTab)
        // For each tab in declaration order, the nav item found by navTag must exist, switch
        // currentTab when clicked, and leave a TextView whose whole text equals the tab's title.
        MainActivity.Tab.entries.forEach { tab ->
            val item = root.findViewWithTag<View>(MainActivity.navTag(tab))
            assertNotNull(tab.name, item)
            item.performClick()
            assertEquals(tab, activity.currentTab)
            assertNotNull(findText(root, tab.title))
        }
        settle(activity)
    }

    @Test
    fun notificationJournalIntentOpensTheJournal() {
        val intent = Intent(Intent.ACTION_MAIN)
            .putExtra(StatusNotificationManager.EXTRA_OPEN_TAB, StatusNotificationManager.OPEN_TAB_LOG)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        assertEquals(MainActivity.Tab.LOG, activity.currentTab)
        settle(activity)
    }

    /**
     * Depth-first search that returns the first TextView whose full text equals text exactly, or
     * null when none matches.
     */
    private fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is android.view.ViewGroup) {
            for (index in 0 until root.childCount) findText(root.getChildAt(index), text)?.let { return it }
        }
        return null
    }
}
