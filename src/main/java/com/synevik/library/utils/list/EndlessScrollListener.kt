/*
 * A scroll listener for paged loading: subclasses implement onLoadMore and call reset when the
 * list starts over. Its three fields form a small state machine. loading is true from construction
 * until the first content arrives, so no page is asked for before the list is first filled.
 */
package com.synevik.library.utils.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page (1, 2, ...) when the last adapter positions come near the screen; in a
 * reversed list those are the oldest messages at the top. The next page is asked for only once
 * the list has grown by more than one item (a page, not a loading row), and never again once a
 * page brings nothing. reset() starts over from page 0.
 */
abstract class EndlessScrollListener(
    private val visibleThreshold: Int = 5
) : RecyclerView.OnScrollListener() {

    /**
     * The last page number handed to onLoadMore; 0 means none yet.
     */
    private var currentPage = 0

    /**
     * The item count last taken as settled; growth beyond it shows that a request was answered.
     */
    private var previousTotal = 0

    /**
     * True while a page is awaited, and at the start until the first content arrives.
     */
    private var loading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val total = manager.itemCount
        if (total < previousTotal || !loading) {
            // The list was cleared or shrank, or live messages came while no page was asked for: count again from here.
            previousTotal = total
        }
        // Example: with previousTotal 20, growth to 21 (a loading row) keeps waiting, while growth
        // to 40 ends the wait and settles at 40.
        if (loading && total > previousTotal + 1) {
            loading = false
            previousTotal = total
        }
        // With threshold 5 and 40 items, the request fires once the last visible position reaches
        // 35.
        if (!loading && total > 0 && manager.findLastVisibleItemPosition() + visibleThreshold >= total) {
            loading = true
            currentPage++
            onLoadMore(currentPage, total, recyclerView)
        }
    }

    fun reset() {
        currentPage = 0
        previousTotal = 0
        loading = true
    }
}
