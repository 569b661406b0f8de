/*
 * Renders a chat message as Markdown with Markwon, into a TextView on refresh() or, when there is
 * no view, into plainText at construction. Each render builds a new Markwon with a theme, Coil
 * images and an inline processor that turns :shortcode: into MarkdownNode; NodeRenderer writes
 * those nodes as emoji text or images and moves nestingLevel up or down. computeEmptyText then
 * reads that counter to set isEmptyText, so it must be reset before each render.
 */
package app.chat.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.widget.TextView
import app.chat.emoji.Emoji
import app.chat.emoji.EmojiProvider
import app.utils.extensions.dpToPx
import coil.Coil
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.image.AsyncDrawable
import io.noties.markwon.image.ImageSizeResolverDef
import io.noties.markwon.image.coil.CoilImagesPlugin
import io.noties.markwon.inlineparser.InlineProcessor
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin
import org.commonmark.node.CustomNode
import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import java.util.regex.Pattern

class MarkdownView(
        private val context: Context,
        private val theme: LinkStyle,
        private val text: String? = null,
        private val textView: TextView? = null
) {

    /**
     * Changed only by NodeRenderer during a render and read by computeEmptyText right after.
     */
    private var nestingLevel = 0

    var isEmptyText = false
        private set

    var plainText: CharSequence? = null
        private set

    init {
        // Without a view the text is rendered once here; with a view nothing is rendered until
        // refresh() is called.
        if (textView == null) {
            buildMarkwon().apply {
                text?.let { plainText = toMarkdown(it) }
            }
            isEmptyText = computeEmptyText()
        }
    }

    // When no custom node was counted, the raw text is checked for emoji instead
    private fun computeEmptyText(): Boolean {
        return when (nestingLevel) {
            0 -> EmojiProvider.containsOnlyEmoji(text)
            // A message that is one shortcode alone, like ":smile:", gives one node with no
            // siblings and so level 1.
            1 -> true
            else -> false
        }
    }

    private fun buildMarkwon(): Markwon {
        // A new Markwon on each call; NodeRenderer is an inner class, so it updates this object's
        // nestingLevel.
        return Markwon.builder(context)
                .usePlugin(ThemePlugin(context, theme))
                .usePlugin(CoilImagesPlugin.create(context, Coil.imageLoader(context)))
                .usePlugin(MarkwonInlineParserPlugin.create { builder -> builder.addInlineProcessor(EmojiShortcodeParser()).build() })
                .build()
    }

    fun refresh() {
        // Reset so the count covers only this render.
        nestingLevel = 0
        buildMarkwon().run {
            textView?.let {
                setMarkdown(it, text ?: "")
            }
        }
        isEmptyText = computeEmptyText()
    }

    override fun toString(): String {
        // Prefers the rendered text, then the raw text, then an empty string.
        return plainText?.toString() ?: text ?: ""
    }

    inner class EmojiShortcodeParser : InlineProcessor() {

        /**
         * Anchored at the parser's position and not followed by a word character, so ":smile:"
         * matches anywhere in the text but "10:30:45" does not.
         */
        private val shortcodePattern = Pattern.compile("^:([\\w-]+):(?![\\w-])")

        override fun parse(): Node? {

            // match gives null when the text at ':' is not a shortcode, and returning null leaves
            // the ':' to normal parsing; the colons are stripped, so ":smile:" yields "smile".
            val shortcode = match(shortcodePattern)?.let {
                it.substring(1, it.length - 1)
            } ?: return null

            // Unknown shortcodes are shown as a placeholder image
            val backUpLink = "https://assets.example/v2/assets/images/logo.svg"

            return when {
                EmojiProvider.hasEmoji(shortcode) -> MarkdownNode(shortcode)
                else -> MarkdownNode(backUpLink, "logo")
            }

        }

        /**
         * Makes the inline parser call parse() only at a ':' character.
         */
        override fun specialCharacter(): Char {
            return ':'
        }
    }

    /**
     * Holds either an emoji code with its looked-up Emoji or an image URL with a description; the
     * no-argument constructor leaves both empty.
     */
    inner class MarkdownNode : CustomNode {

        private var code: String = ""
        var parsed: Emoji? = null
            private set
        var image: String? = null
            private set
        private var description: String? = null
        constructor() : super()
        constructor(code: String) : this() {
            this.code = code
            this.parsed = EmojiProvider.getEmoji(code)
        }

        constructor(image: String, description: String) : this() {
            this.image = image
            this.description = description
        }

        fun createImageNode(): Image {
            // Wraps the stored URL as a CommonMark Image so the image plugin can render it.
            return Image(image, description)
        }

    }

    inner class NodeRenderer : MarkwonVisitor.NodeVisitor<MarkdownNode> {

        override fun visit(visitor: MarkwonVisitor, node: MarkdownNode) {

            when {
                // Emoji text wins over an image; a node with neither adds nothing but still moves
                // the counter.
                node.parsed?.unicode != null -> visitor.builder().append(node.parsed?.unicode.orEmpty())
                node.image != null -> {
                    visitor.visit(node.createImageNode())
                }
                else -> {}
            }

            // The counter rises when both next and previous are null and falls otherwise, so the
            // result depends on every custom node rendered.
            if (node.next == null && node.previous == null){
                nestingLevel += 1
            } else {
                nestingLevel -= 1
            }
        }
    }

    inner class ThemePlugin(
            private val context: Context,
            private val theme: LinkStyle)
        : AbstractMarkwonPlugin() {

        override fun configureTheme(builder: MarkwonTheme.Builder) {
            // Maps LinkStyle colours onto the Markwon theme, sets no gap under headings and a 2 dp
            // quote stripe.
            builder.headingBreakHeight(0)
                    .codeTextColor(theme.bgColor)
                    .codeBackgroundColor(theme.underlineColor)
                    .linkColor(theme.textColor)
                    .blockQuoteColor(theme.pressedTextColor)
                    .blockQuoteWidth(context.dpToPx(2))
        }

        override fun configureVisitor(builder: MarkwonVisitor.Builder) {
            // A single newline in a message becomes a real line break instead of a space.
            builder.on(SoftLineBreak::class.java) { visitor: MarkwonVisitor, _: SoftLineBreak -> visitor.forceNewLine() }
            builder.on(MarkdownNode::class.java, NodeRenderer())
        }

        override fun configureConfiguration(builder: MarkwonConfiguration.Builder) { }
    }

    /**
     * Gives every image a 22 dp square, e.g. 44 px at density 2.0.
     */
    class SizeResolver : ImageSizeResolverDef() {
        val density by lazy(LazyThreadSafetyMode.NONE) {
            // Read from system display metrics, not a Context, once per resolver.
            Resources.getSystem().displayMetrics.density
        }

        override fun resolveImageSize(drawable: AsyncDrawable): Rect {
            val side = (22 * density).toInt()
            return Rect(0, 0, side, side)
        }
    }
}
