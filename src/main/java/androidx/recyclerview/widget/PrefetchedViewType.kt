/*
 * Declared in RecyclerView's own package so it can write the package-private mItemViewType.
 */
package androidx.recyclerview.widget

/** Sets the package-private view type of a holder created outside Adapter.createViewHolder. */
fun RecyclerView.ViewHolder.setPrefetchedViewType(viewType: Int) {
    mItemViewType = viewType
}
