/*
 * Launches the app through the launcher intent and checks its start screen: the activity and
 * application classes, the title shown before any connection, and three pager pages matching three
 * bottom-navigation items. It then moves once by navigation and once by swiping, checking that the
 * pager and the selected item follow each other.
 */
package com.dortezo.bolton

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.dortezo.bolton.stubs.AndroidHost
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Job 1: the launcher opens the main screen; pager and bottom navigation move together. */
    @Test
    fun launcherOpensMainScreenWithPagesInStepWithNavigation() {
        // No device is given, so nothing connects and the title stays at its unconnected text.
        val host = AndroidHost()
        val activity = host.launch() as AppCompatActivity
        assertTrue(activity is BoltOnActivity)
        assertTrue(activity.application is BoltOnApplication)
        assertEquals("click to connect", activity.supportActionBar?.title)

        val pager = activity.findViewById<ViewPager2>(R.id.file_listing_pager)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.file_list_navigation)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(listOf("USB storage", "Routes", "Plans"), (0 until 3).map { navigation.menu.getItem(it).title.toString() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.path_view).visibility)

        // Tapping the plans item moves the pager to its third page once the looper has run.
        navigation.findViewById<View>(R.id.navigation_internal_plans).performClick()
        host.settle()
        assertEquals(2, pager.currentItem)

        // A swipe to the right brings the previous page.
        pager.beginFakeDrag()
        // A positive offset drags the content right, toward the previous page.
        pager.fakeDragBy(pager.width * 0.6f)
        pager.endFakeDrag()
        // The pager settles to its page through looper work, so this polls instead of checking
        // once.
        host.waitUntil("the routes page") { pager.currentItem == 1 }
        // The navigation selection follows the pager, not only the other way round.
        assertEquals(R.id.navigation_internal_routes, navigation.selectedItemId)
    }
}
