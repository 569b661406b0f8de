/*
 * Drives a SearchFieldView under Robolectric through typing, the clear icon and scrolling of a
 * list it is attached to. It records every string that reaches the view's text listener and clear
 * callback, then checks that list. It also checks how far the field slides and how often its hide
 * callback runs.
 */
package com.synevik.library.utils.views.search_view

import android.view.View
import android.widget.*
import androidx.core.view.isVisible
import com.synevik.library.R
import com.synevik.library.utils.views.fab_down.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.chat.view"])
class SearchFieldViewTest {
    @Test
    fun attrsQueriesClearAndScroll() {
        val activity = activity()
        // The hint and a maxLength of 5 arrive as attributes, so the 7-character text set later is
        // expected to come through as abcde.
        val search = SearchFieldView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.hint, "Find")
            .addAttribute(R.attr.maxLength, "5").build())
        // The field sits above the list in a vertical LinearLayout, and only the list's scrolling
        // moves it.
        val list = rowsList(activity, false) {
            LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(search); addView(it) }
        }
        val queries = mutableListOf<String>()
        var hidden = 0
        search.afterTextChangedListener = { queries += it }
        search.onClearIconClick = { queries += "clear" }
        search.attachToRecyclerView(list) { hidden++ }
        idle(0)
        val text = search.findViewById<EditText>(R.id.text)
        assertEquals("Find", text.hint)

        text.requestFocus()
        text.setText("ab")
        idle(600)
        text.setText("abcd")
        idle(300)
        text.setText("abcdefg")
        idle(600)
        val clear = search.findViewById<View>(R.id.iconClear)
        assertEquals(1f, clear.alpha)
        clear.performClick()
        idle(600)
        // Typing is expected to report only abcde, with neither ab nor abcd showing up. The clear
        // click must be recorded before the emptied text is.
        assertEquals(listOf("abcde", "clear", ""), queries)
        assertFalse(clear.isVisible)

        // Scrolling down by 200 must slide the field up by exactly its own height. Scrolling back
        // by 100 must bring it fully back, with the hide callback counted once over both scrolls.
        list.scrollBy(0, 200)
        idle(300)
        assertEquals(-search.height.toFloat(), search.translationY)
        list.scrollBy(0, -100)
        idle(300)
        assertEquals(0f, search.translationY)
        assertEquals(1, hidden)
    }
}
