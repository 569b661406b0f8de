/*
 * Lays out a message vertically from its text segments. Consecutive non-image segments are joined
 * into one styled text view, each image segment becomes an image view between them, and the first
 * link gets a preview card at the end. setParts rebuilds all children every time, so a recycled
 * row shows only the new message. Every tap and long press goes to the TextListener, which also
 * fetches preview metadata; fetched previews sit in a cache shared by all instances. setTheme and
 * typeface take effect only for views built after they are set, so they must come before setParts.
 */
package com.synevik.library.utils.views.messages

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.util.LruCache
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import app.R
import app.chat.view.LinkStyle
import app.chat.view.LinkifyHelper
import app.chat.view.MarkdownView
import app.data.message.MessageType
import app.data.message.TextSegment
import app.data.message.emailPattern
import app.data.message.linkPattern
import app.data.message.phonePattern
import app.extensions.getPixelSize
import app.extensions.loadImageOrPlaceholder
import com.synevik.library.core.options.design.HCChatAreaTheme
import linkpreview.model.LinkMetadata
import kotlin.math.min

/**
 * The body of a text message: markdown text with clickable links, emails and phones, images
 * given in the text, and a preview card of the first link.
 */
class HCMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Receives every user action on the message and also loads preview metadata; the view holds
     * one listener at a time.
     */
    interface TextListener {
        fun onEmailClick(email: String)
        fun onImageClick(imageUrl: String)
        fun onClick()
        fun onLinkClick(link: String)
        fun loadLinkPreview(query: String?, callback: (LinkMetadata) -> Unit)
        fun onLinkPreviewClick(linkMetadata: LinkMetadata?)
        fun onPhoneClick(phone: String)
    }

    private var textListener: TextListener? = null
    /**
     * Null until setTheme; the colors then fall back to black text and blue links.
     */
    private var theme: HCChatAreaTheme.MessageTheme? = null
    /**
     * The share of maxWidth the view may use; 1 means all of it.
     */
    private var maxWidthPercent = 1f
    /**
     * Set by setParts on every rebuild.
     */
    private var transparentBackground = false

    /**
     * Read when text views are built, so a later change affects only later calls to setParts.
     */
    var typeface: Typeface? = null

    /** The width the percentage applies to; 0 means no limit. */
    var maxWidth: Int = 0
        set(value) {
            // The view is remeasured only when the value actually changes.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        orientation = VERTICAL
    }

    fun setTextListener(listener: TextListener) {
        textListener = listener
    }

    fun setTheme(theme: HCChatAreaTheme.MessageTheme) {
        this.theme = theme
    }

    fun setMaxWidthPercent(percent: Float) {
        maxWidthPercent = percent
        requestLayout()
    }

    /** True when the message is only emoji and images, so it is shown without a bubble. */
    fun hasTransparentBackground(): Boolean = transparentBackground

    fun setParts(parts: List<TextSegment>?) {
        // Drops every view of the previous message before building.
        removeAllViews()
        var onlyEmojiAndImages = true
        val text = StringBuilder()
        var firstLink: String? = null
        // Emits the gathered text as one view and empties the buffer. Blank text adds nothing, and
        // a block for which addText returns false means the message needs a bubble.
        fun flushText() {
            if (text.isNotBlank() && !addText(text.toString().trim())) onlyEmojiAndImages = false
            text.clear()
        }
        parts.orEmpty().forEach { part ->
            if (part.type == MessageType.IMAGE) {
                flushText()
                // An image splits the text: the text before it becomes its own view first, so the
                // segment order is kept.
                addImage(imageUrlOf(part.text))
            } else {
                text.append(part.text)
                // Link text still goes into the text view; only the first link is remembered for
                // the preview.
                if (part.type == MessageType.LINK && firstLink == null) firstLink = part.text
            }
        }
        flushText()
        firstLink?.let { addLinkPreview(it) }
        // True only when at least one view was added, no text block returned false and there is no
        // link. An empty or null list gives false.
        transparentBackground = childCount > 0 && onlyEmojiAndImages && firstLink == null
    }

    /**
     * Read each time a view is built, so a theme set later affects only later messages.
     */
    private val textColor get() = theme?.textColor ?: Color.BLACK
    private val linkColor get() = theme?.linkColor ?: Color.BLUE

    /** Renders one text block; returns true when it holds emoji only. */
    private fun addText(text: String): Boolean {
        val view = AppCompatTextView(context)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        view.typeface = typeface
        view.setTextColor(textColor)
        view.setLinkTextColor(linkColor)
        val markdown = MarkdownView(context, linkStyle(), text, view)
        markdown.refresh()
        // Called after refresh, so it works on the text that refresh put into the view.
        routeMarkdownLinks(view)
        // Bare links, emails and phone numbers in the text each report to their own listener
        // method.
        LinkifyHelper()
            .addPatternWithColor(linkPattern, linkColor, clickListener { textListener?.onLinkClick(it) })
            .addPatternWithColor(emailPattern, linkColor, clickListener { textListener?.onEmailClick(it) })
            .addPatternWithColor(phonePattern, linkColor, clickListener { textListener?.onPhoneClick(it) })
            .linkifyTo(view)
        // A long press anywhere on the text reports onClick; returning true consumes the press.
        view.setOnLongClickListener {
            textListener?.onClick()
            true
        }
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        return markdown.isEmptyText
    }

    private fun linkStyle(): LinkStyle {
        // Example: black text gives 0x20000000, black at about 12.5 percent opacity, used for the
        // underline and the pressed background.
        val faded = ColorUtils.setAlphaComponent(textColor, 0x20)
        return LinkStyle.Builder()
            .setTextColor(linkColor)
            .setUnderlineColor(faded)
            .setBgColor(textColor)
            .setPressedTextColor(linkColor)
            .setPressedBgColor(faded)
            .build()
    }

    private fun clickListener(onClick: (String) -> Unit) = object : LinkifyHelper.LinkClickListener {
        override fun onLinkClick(text: String) = onClick(text)
    }

    /** Markdown links ([text](url)) report to the listener like the other links. */
    private fun routeMarkdownLinks(view: TextView) {
        // Text that is not a Spannable carries no spans to reroute.
        val spannable = view.text as? Spannable ?: return
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            val url = span.url
            // Each URLSpan is swapped for a ClickableSpan over the same range with the same flags,
            // so a tap goes to onLinkClick instead of opening the address directly.
            spannable.removeSpan(span)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    textListener?.onLinkClick(url)
                }
            }, start, end, flags)
        }
    }

    /**
     * For markdown image syntax, as in "![cat](cat.png)", the url inside the parentheses is taken;
     * any other text is used, trimmed, as the url itself.
     */
    private fun imageUrlOf(text: String): String =
        Regex("""!\[[^\]]*]\(([^)\s]+)\)""").find(text)?.groupValues?.get(1) ?: text.trim()

    private fun addImage(url: String) {
        val image = AppCompatImageView(context)
        // adjustViewBounds together with a fixed width lets the height follow the image's aspect
        // ratio.
        image.adjustViewBounds = true
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setOnClickListener { textListener?.onImageClick(url) }
        image.setOnLongClickListener {
            textListener?.onClick()
            true
        }
        addView(image, LayoutParams(context.getPixelSize(R.dimen.preview_image_width), LayoutParams.WRAP_CONTENT))
        image.loadImageOrPlaceholder(url)
    }

    private fun addLinkPreview(link: String) {
        val url = if (link.startsWith("http", ignoreCase = true)) link else "https://$link"
        val padding = context.getPixelSize(R.dimen.hc_message_preview_padding)
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            // The card stays hidden until metadata worth showing arrives, so a failed lookup
            // leaves no gap.
            visibility = GONE
            setPadding(0, padding, 0, 0)
        }
        val image = AppCompatImageView(context).apply { adjustViewBounds = true }
        val title = AppCompatTextView(context).apply {
            setTextColor(linkColor)
            setTypeface(this@HCMessageView.typeface, Typeface.BOLD)
        }
        val description = AppCompatTextView(context).apply {
            setTextColor(textColor)
            typeface = this@HCMessageView.typeface
            maxLines = 3
        }
        card.addView(image, LayoutParams(context.getPixelSize(R.dimen.preview_image_width), LayoutParams.WRAP_CONTENT))
        card.addView(title)
        card.addView(description)
        addView(card, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val show = { metadata: LinkMetadata ->
            // The row may have been bound to another message meanwhile.
            if (card.parent === this) showPreview(card, image, title, description, metadata)
        }
        // Rebinding a row does not fetch the page again.
        previews.get(url)?.let(show) ?: textListener?.loadLinkPreview(url) { metadata ->
            previews.put(url, metadata)
            // Stored before showing, so rows with the same url find it in the cache even if this
            // row was rebound meanwhile.
            show(metadata)
        }
    }

    private fun showPreview(
        card: View,
        image: AppCompatImageView,
        title: TextView,
        description: TextView,
        metadata: LinkMetadata
    ) {
        // A title of "Not found", or metadata with neither a title nor an image, leaves the card
        // hidden.
        if (metadata.title == "Not found" || (metadata.title.isNullOrBlank() && metadata.imageUrl == null)) return
        title.text = metadata.title
        title.visibility = if (metadata.title.isNullOrBlank()) GONE else VISIBLE
        description.text = metadata.description
        description.visibility = if (metadata.description.isNullOrBlank()) GONE else VISIBLE
        image.visibility = if (metadata.imageUrl == null) GONE else VISIBLE
        image.loadImageOrPlaceholder(metadata.imageUrl)
        card.setOnClickListener { textListener?.onLinkPreviewClick(metadata) }
        card.visibility = VISIBLE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpec = widthMeasureSpec
        if (maxWidth > 0) {
            // Example: maxWidth 1000 and percent 0.75 give 750. An EXACTLY spec of 900 becomes
            // EXACTLY 750, an AT_MOST spec of 600 stays 600, and an UNSPECIFIED spec becomes
            // AT_MOST 750.
            val limit = (maxWidth * maxWidthPercent).toInt()
            val mode = MeasureSpec.getMode(widthSpec)
            val size = MeasureSpec.getSize(widthSpec)
            widthSpec = if (mode == MeasureSpec.UNSPECIFIED) {
                MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST)
            } else {
                MeasureSpec.makeMeasureSpec(min(size, limit), mode)
            }
        }
        super.onMeasure(widthSpec, heightMeasureSpec)
    }

    private companion object {
        /**
         * Shared by every instance across rows and keyed by the normalized url; it holds up to 64
         * entries and evicts the least recently used first.
         */
        val previews = LruCache<String, LinkMetadata>(64)
    }
}
