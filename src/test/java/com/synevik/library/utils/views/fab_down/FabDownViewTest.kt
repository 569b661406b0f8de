/*
 * Checks FabDownView on a reversed list of 50 fixed-height rows. It stays hidden at the bottom and
 * after the first 60 px step back down from a scroll away, and shows after the second. Its badge
 * adds counts. Scrolling back to the bottom hides button and badge and fires the hide callback
 * once. rowsList, idle and activity are top-level so other view tests can reuse them.
 */
package com.synevik.library.utils.views.fab_down

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.*
import android.widget.*
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.*
import com.synevik.library.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * 50 rows of at least 100 px in a 400 px tall list give well over a screen of content to scroll.
 */
fun rowsList(activity: Activity, reverse: Boolean, layout: (RecyclerView) -> View) = RecyclerView(activity).apply {
    layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, reverse)
    adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 50
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(activity).apply { minimumHeight = 100 }) {}
    }
    // -1 is MATCH_PARENT width; the height is fixed at 400 px.
    layoutParams = ViewGroup.LayoutParams(-1, 400)
    activity.setContentView(layout(this))
}

fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

fun activity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

@RunWith(RobolectricTestRunner::class)
class FabDownViewTest {
    @Test
    fun showsCountsAndHides() {
        val activity = activity()
        val fab = FabDownView(activity)
        // reverse is true, so the bottom is position 0 and a negative scroll moves away from it.
        val list = rowsList(activity, true) { FrameLayout(activity).apply { addView(it); addView(fab) } }
        var hidden = 0
        fab.attachToRecyclerView(list) { hidden++ }
        idle(0)
        assertFalse(fab.isVisible)
        list.scrollBy(0, -1500)
        list.scrollBy(0, 60)
        idle(300)
        assertFalse(fab.isVisible)
        list.scrollBy(0, 60)
        idle(300)
        assertTrue(fab.isVisible)

        fab.addBadgeCount(2)
        // Counts add up, so 2 then 3 shows 5.
        fab.addBadgeCount(3)
        val badge = fab.findViewById<TextView>(R.id.fabBatch)
        assertEquals("5" to true, badge.text.toString() to badge.isVisible)
        list.smoothScrollToPosition(0)
        // Three seconds covers the smooth scroll and the hide animation.
        idle(3000)
        assertFalse(fab.isVisible || badge.isVisible)
        // The callback fires once, when the list reaches the bottom.
        assertEquals(1, hidden)
    }
}
