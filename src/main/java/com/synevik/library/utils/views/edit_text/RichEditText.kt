/*
 * Lets keyboards insert rich content into an emoji-aware edit text: the input connection
 * advertises image MIME types and sends committed content through a permission step to the
 * listener, as a link if one is given and otherwise as an image attachment. The view is its own
 * text watcher, and a runnable checks elapsed time to report a typing stop.
 */
package com.synevik.library.utils.views.edit_text

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.emoji.widget.EmojiAppCompatEditText
import app.attachments.Attachment

class RichEditText : EmojiAppCompatEditText, TextWatcher {

    interface Listener {
        fun onLinkInserted(link: String)
        fun onImageInserted(attachment: Attachment)
        fun onTypingStopped() {}
    }

    var listener: Listener? = null

    private var lastChangeTime: Long = 0
    private var isTyping = false
    private val typingMaxDelay: Long = 2000
    private val stopTypingDelay: Long = 1000

    private val stopTypingRunnable = Runnable {
        checkTypingStopped(this@RichEditText)
    }

    constructor(context: Context) : super(context) {
        addTextChangedListener(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addTextChangedListener(this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        addTextChangedListener(this)
    }

    @Suppress("DEPRECATION")
    override fun onCreateInputConnection(editorInfo: EditorInfo?): InputConnection? {
        // The base connection is created first so it can be wrapped; if editorInfo or this
        // connection is null, the non-null assertion throws and the catch returns the base
        // connection unwrapped.
        val ic = super.onCreateInputConnection(editorInfo)
        return try {
            EditorInfoCompat.setContentMimeTypes(
                editorInfo!!,
                arrayOf("image/gif", "image/*", "image/jpg", "image/png")
            )
            val callback = InputConnectionCompat.OnCommitContentListener { inputContentInfo, flags, opts ->
                onCommitContentResult(this, inputContentInfo, flags, opts)
            }
            InputConnectionCompat.createWrapper(ic!!, editorInfo, callback)
        } catch (e: Exception) {
            ic
        }
    }

    private fun onCommitContentResult(
        richEditText: RichEditText,
        inputContentInfo: InputContentInfoCompat?,
        flags: Int,
        opts: Bundle?
    ): Boolean {
        // Read permission has to be requested explicitly when the keyboard grants it
        val supported = if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
        } else {
            false
        }
        // Permission is requested only when the grant flag is set and the device runs API 25 or
        // newer; if the request throws, returning false rejects the content before the listener
        // sees it.
        if (supported) {
            try {
                inputContentInfo!!.requestPermission()
            } catch (e: Exception) {
                return false
            }
        }
        richEditText.handleInputContent(inputContentInfo!!)
        return true
    }

    private fun handleInputContent(inputContentInfo: InputContentInfoCompat) {
        // A non-blank link URI takes precedence, so content carrying both yields only
        // onLinkInserted; otherwise the content URI becomes an Attachment.
        val link = inputContentInfo.linkUri?.toString()
        if (!link.isNullOrBlank()) {
            listener?.onLinkInserted(link)
        } else {
            listener?.onImageInserted(Attachment(context, inputContentInfo.contentUri))
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    /**
     * This one override serves both the TextWatcher callback and the TextView hook of the same
     * signature, and it only forwards to the TextView implementation.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        super.onTextChanged(p0, p1, p2, p3)
    }

    private fun checkTypingStopped(richEditText: RichEditText) {
        // Typing counts as stopped once more than 500 ms have passed since lastChangeTime, because
        // the 1000 ms delay minus 500 leaves that margin; with lastChangeTime at 10000 the check
        // passes only after 10500.
        if ((System.currentTimeMillis() > richEditText.lastChangeTime + richEditText.stopTypingDelay - 500)) {
            richEditText.isTyping = false
            (richEditText.listener)?.onTypingStopped()
        }
    }

    override fun afterTextChanged(p0: Editable?) {

    }

    // The delay is fixed; the given value is ignored.
    fun setStopTypingDelay(delay: Long) {}

    fun plainText(): String = text?.toString().orEmpty()

    companion object
}
