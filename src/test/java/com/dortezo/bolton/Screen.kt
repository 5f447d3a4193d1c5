/*
 * Drives BoltOnActivity under Robolectric for the UI tests. Reads cover the title, the pager's
 * current page, that page's list rows and the status panel; each tap settles the AndroidHost, so
 * looper work and system prompts finish before the next read. connect attaches a SimulatedBolt,
 * launches the app and blocks until the title shows the bolt's name and rows appear. Every later
 * read looks at whichever page the pager currently shows.
 */
package com.dortezo.bolton

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dortezo.bolton.stubs.AndroidHost
import com.dortezo.bolton.stubs.SimulatedBolt
import org.robolectric.shadows.ShadowDialog

/** Reads and taps the app's main screen the way a user does. */
class Screen(val host: AndroidHost) {
    val activity get() = host.activity as BoltOnActivity
    val title get() = activity.supportActionBar?.title?.toString()
    val pager: ViewPager2 get() = activity.findViewById(R.id.file_listing_pager)
    /**
     * ViewPager2's FragmentStateAdapter tags each fragment "f" followed by its item id, taken here
     * as the current position.
     */
    fun page(): View = activity.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")!!.requireView()
    fun rows(): List<View> = page().findViewById<RecyclerView>(R.id.file_listing_view).let { list ->
        // Robolectric may leave a page that the pager scrolled to without its layout pass.
        if (list.isLayoutRequested || !list.isLaidOut) {
            // Measures exactly at the list's current size and lays it out in place, so its
            // children exist; only rows attached as children are returned, not every adapter item.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
            list.layout(list.left, list.top, list.right, list.bottom)
        }
        (0 until list.childCount).map { list.getChildAt(it) }
    }
    fun names() = rows().map { it.text(R.id.file_name) }
    /**
     * Throws NoSuchElementException if no visible row has that name.
     */
    fun row(name: String) = rows().first { it.text(R.id.file_name) == name }
    fun path() = page().text(R.id.path_view)

    /**
     * Null while the info panel is hidden.
     */
    fun status(): String? = activity.findViewById<View>(R.id.file_action_info)
        .takeIf { it.visibility == View.VISIBLE }?.text(R.id.file_action_status)

    fun tap(id: Int, row: View = page()) = tap(row.findViewById<View>(id))

    /**
     * Settling after the click lets its results and any system prompt it raises finish before this
     * returns.
     */
    fun tap(view: View) {
        view.performClick()
        host.settle()
    }

    /**
     * Fails if no dialog has been shown or the latest one is not an AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Launches the app, lets the system choose [bolt] and waits for its first listing. */
    fun connect(bolt: SimulatedBolt): Screen {
        // The device must be set before launch so the companion chooser answers with this bolt.
        host.device = bolt
        bolt.attach(host.app)
        host.launch()
        host.waitUntil("the listing") { title == bolt.name && names().isNotEmpty() }
        return this
    }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
