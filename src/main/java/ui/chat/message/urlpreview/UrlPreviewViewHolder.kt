/*
 * Shows a chat message whose text is a link as a preview card with underlined link text, an image
 * and a title. bind runs the base bind and then uses a preview already stored on the message. If
 * there is none, it asks the listener to load one, stores the result on the message, and draws it
 * if the row still holds that message. A tap forwards the stored preview's fields to the listener.
 * Link colors depend on the grouping and highlight state that the base bind recorded.
 */
package ui.chat.message.urlpreview

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.chat.screen.adapter.MessagesListener
import ui.chat.message.base.BaseMessageViewHolder
import app.utils.extensions.resolveColor
import app.extensions.createTextBitmap
import app.extensions.getPixelSize
import app.extensions.loadImageOrPlaceholder
import app.extensions.scaleToAspect

class UrlPreviewViewHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    listener: MessagesListener,
) : BaseMessageViewHolder(view, chatAreaTheme, listener) {

    private val siteNameView: TextView = view.findViewById(R.id.hc_text_url_preview_site_name)
    private val imagePreviewView: AppCompatImageView = view.findViewById(R.id.hc_image)
    private val titleView: TextView = view.findViewById(R.id.hc_text_url_preview_title)
    private val titleContainer: View = view.findViewById(R.id.hc_title_container)
    private val videoDataView: View = view.findViewById(R.id.hc_video_data)

    override fun bind(message: ChatMessage, firstMessageOfDay: Boolean, position: MessagePosition) {
        super.bind(message, firstMessageOfDay, position)

        // The whole message text is used as the link.
        val url = message.text
        // super.bind has just stored this same message, so this reads the message being bound.
        val preview = this.message?.linkPreview

        // The underline spans the full text; a null text leaves the site name empty.
        siteNameView.text = url?.let {
            SpannableString(it).apply {
                setSpan(UnderlineSpan(), 0, it.length, 0)
            }
        }

        when {
            preview != null -> showPreview(preview.imageUrl, preview.title)
            url != null -> {
                // The video data view stays hidden until a preview arrives, because showPreview is
                // what makes it visible.
                videoDataView.visibility = View.GONE
                // The result is stored on the message, so later binds of it take the first branch
                // without fetching again. It is shown only while the row still holds that message.
                listener.loadLinkPreview(url) { metadata ->
                    message.linkPreview = metadata
                    if (this.message === message) showPreview(metadata.imageUrl, metadata.title)
                }
            }

            else -> {
                videoDataView.visibility = View.GONE
            }
        }
        // Runs on every bind, after super.bind has set isFirstInGroup and isHighlighted.
        applyTextColors()
    }

    override fun bindMessage(message: ChatMessage?) {
        // Taps do nothing until a preview exists. The parameter only supplies the link source, while
        // the preview comes from the bound message.
        val preview = this.message?.linkPreview ?: return
        // With no source, both the source type and position go to the listener as null.
        val source = message?.source

        listener.onLinkPreviewClick(
            url = preview.url,
            imageUrl = preview.imageUrl,
            title = preview.title,
            description = preview.description,
            siteName = preview.siteName,
            source = source?.type,
            position = source?.id,
        )
    }

    private fun applyTextColors() {
        // Example: a first-in-group row that is not highlighted uses the theme's incoming link
        // color, and a highlighted one uses highlighted_link_color. Any row that is not first in
        // its group uses the link color of the message theme fetched here.
        val messageTheme = chatAreaTheme.getMessageTheme(itemContext, isFirstInGroup.not())
        val linkColor = when {
            isFirstInGroup && !isHighlighted -> {
                itemContext.resolveColor(chatAreaTheme.incomingBubbleLinkColor)
            }

            isFirstInGroup && isHighlighted -> {
                itemContext.resolveColor(R.color.highlighted_link_color)
            }

            else -> {
                messageTheme.linkColor
            }
        }
        siteNameView.setTextColor(linkColor)
        titleView.setTextColor(linkColor)
    }

    private fun showPreview(imageUrl: String?, title: String?) {
        // A preview titled "Not found" gets a generated text bitmap in place of a loaded image,
        // and its title block is hidden.
        if (title == "Not found") {
            val placeholderFallbackColor = itemView.resolveColor(R.color.preview_not_found_background)
            val placeholderColor = itemView.resolveColor(android.R.color.black)
            val placeholderTextSize = itemView.context.getPixelSize(R.dimen.preview_placeholder_text_size)
            val bitmap = "404".createTextBitmap(
                height = itemView.context.getPixelSize(R.dimen.preview_placeholder_size),
                backgroundColor = placeholderFallbackColor,
                textColor = placeholderColor,
                textSize = placeholderTextSize.toFloat(),
                width = itemView.context.getPixelSize(R.dimen.preview_placeholder_size),
            )
            imagePreviewView.setImageBitmap(bitmap)
            val previewWidth = imagePreviewView.context.getPixelSize(R.dimen.preview_image_width)
            // The layout params are changed in place: the width is fixed to preview_image_width,
            // and scaleToAspect derives the height from the bitmap's width and height.
            imagePreviewView.layoutParams.apply {
                height = bitmap.width.toFloat().scaleToAspect(bitmap.height.toFloat(), previewWidth)
                width = previewWidth
            }
            titleContainer.visibility = View.GONE
        } else {
            // A null title leaves the title view empty while its container stays visible.
            titleView.text = title
            titleContainer.visibility = View.VISIBLE
            imagePreviewView.loadImageOrPlaceholder(imageUrl)
        }

        // Both branches reveal the video data view that bind hid while no preview existed.
        videoDataView.visibility = View.VISIBLE
    }
}
