/*
 * Binds the search field layout: a CardView root holding the text input and the left, right and
 * clear icons, found by id.
 */
package com.synevik.library.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.viewbinding.ViewBinding
import com.synevik.library.R

/** View binding of layout/search_field.xml (the card is the root), written by hand. */
class SearchFieldBinding private constructor(
    val card: CardView,
    val text: EditText,
    val iconLeft: ImageView,
    val iconRight: ImageView,
    val iconClear: ImageView
) : ViewBinding {

    override fun getRoot(): CardView = card

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SearchFieldBinding {
            // Inflates detached and adds afterwards, so the added view is the root itself and
            // parent only supplies the layout params.
            val root = inflater.inflate(R.layout.search_field, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): SearchFieldBinding = SearchFieldBinding(
            view as CardView,
            view.findViewById(R.id.text),
            view.findViewById(R.id.iconLeft),
            view.findViewById(R.id.iconRight),
            view.findViewById(R.id.iconClear)
        )
    }
}
