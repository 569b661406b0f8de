/*
 * Lets callers ask ahead of time for holders of one view type; create receives a parent and the
 * view type.
 */
package com.synevik.library.utils.recycler_view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Creates view holders ahead of time so the first list layout does not inflate them. */
interface ViewHolderPrefetcher {
    fun prefetch(viewType: Int, count: Int, create: suspend (ViewGroup, Int) -> RecyclerView.ViewHolder)
}
