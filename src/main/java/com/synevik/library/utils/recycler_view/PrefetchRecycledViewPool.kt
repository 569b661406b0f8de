/*
 * A recycled view pool that can be warmed up. After start, each prefetch call launches a coroutine
 * on the given scope. It creates holders one at a time under a FrameLayout parent and drops them
 * into the pool, so the list finds them there instead of inflating. clear cancels all pending
 * prefetch work before emptying the pool.
 */
package com.synevik.library.utils.recycler_view

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.setPrefetchedViewType
import app.utils.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * A shared pool that fills itself with holders created in the background of the main thread.
 * Prefetched holders carry their view type, so the list reuses them like its own.
 */
class PrefetchRecycledViewPool(context: Context, private val scope: CoroutineScope) :
    RecyclerView.RecycledViewPool(), ViewHolderPrefetcher {

    /**
     * The parent handed to create; the shown code never attaches it to a window.
     */
    private val parent = FrameLayout(context)
    /**
     * The parent of every prefetch coroutine, so clear can cancel them without cancelling the
     * scope. Being a SupervisorJob, one failing child does not cancel its siblings.
     */
    private val jobs = SupervisorJob()
    private var started = false

    fun start() {
        started = true
    }

    override fun prefetch(
        viewType: Int,
        count: Int,
        create: suspend (ViewGroup, Int) -> RecyclerView.ViewHolder
    ) {
        // Calls made before start are dropped, not queued.
        if (!started) return
        // Raises the pool's cap for this type to at least count, so prefetched holders are not
        // discarded; the cap set here is never below 5.
        setMaxRecycledViews(viewType, maxOf(count, DEFAULT_MAX_SCRAP))
        scope.launch(jobs) {
            // Only the shortfall is created: asking for 8 when 3 are already pooled makes 5, and a
            // negative difference makes none.
            repeat(count - getRecycledViewCount(viewType)) {
                val holder = try {
                    create(parent, viewType)
                } catch (e: Exception) {
                    // Prefetch is only a head start; the list creates what is missing on demand.
                    Logger.log("PrefetchPool", "prefetch of type $viewType stopped: $e")
                    return@launch
                }
                holder.setPrefetchedViewType(viewType)
                putRecycledView(holder)
                // Yielding between holders lets other coroutines on the same dispatcher run
                // between inflations.
                yield()
            }
        }
    }

    override fun clear() {
        jobs.cancelChildren()
        super.clear()
    }

    private companion object {
        const val DEFAULT_MAX_SCRAP = 5
    }
}
