/*
 * A full-size overlay holding a spinner and a message, with at most one of them shown. setLoading
 * and showError each set both the overlay's own visibility and which child is visible, so
 * whichever is called last decides the look. The colour setters only tint.
 */
package com.synevik.library.utils.views.placeholder

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import app.R

/**
 * Covers the message list while the first page loads (a progress) or failed (a message).
 * Hidden until one of them is asked for.
 */
class PlaceholderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val progress: ProgressBar
    private val message: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.hc_placeholder, this, true)
        progress = findViewById(R.id.hcPlaceholderProgress)
        message = findViewById(R.id.hcPlaceholderMessage)
        visibility = View.GONE
    }

    fun setProgressColor(color: Int) {
        progress.indeterminateTintList = ColorStateList.valueOf(color)
    }

    fun setPlaceholderColor(color: Int) {
        message.setTextColor(color)
    }

    /**
     * False hides the whole overlay but still leaves the spinner as the visible child, so
     * setLoading(true) needs no other reset to show it again.
     */
    fun setLoading(loading: Boolean) {
        visibility = if (loading) View.VISIBLE else View.GONE
        progress.visibility = View.VISIBLE
        message.visibility = View.GONE
    }

    fun showError(@StringRes text: Int) {
        visibility = View.VISIBLE
        progress.visibility = View.GONE
        message.visibility = View.VISIBLE
        message.setText(text)
    }
}
