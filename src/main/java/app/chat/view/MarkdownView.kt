package app.chat.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.widget.TextView
import app.chat.emoji.Emoji
import app.chat.emoji.EmojiProvider
import app.chat.extensions.dpToPx
import l.a.b.s
import l.a.b.v
import java.util.regex.Pattern

class MarkdownView(
        private val context: Context,
        private val theme: LinkStyle,
        private val text: String? = null,
        private val textView: TextView? = null
) {

    private var nestingLevel = 0

    var isEmptyText = false
        private set

    var plainText: CharSequence? = null
        private set

    /**
     * Text is parsed here only when no textView is given; otherwise plainText stays null until
     * refresh renders into the view.
     */
    init {
        if (textView == null) {
            buildMarkwon().apply {
                text?.let { plainText = c(it) }
            }
            isEmptyText = computeEmptyText()
        }
    }

    // When no custom node was counted, the raw text is checked for emoji instead
    private fun computeEmptyText(): Boolean {
        // Reads the net count left by NodeRenderer: exactly one gives true, zero falls back to an
        // emoji-only check of the raw text, any other value gives false.
        return when (nestingLevel) {
            0 -> EmojiProvider.containsOnlyEmoji(text)
            1 -> true
            else -> false
        }
    }

    private fun buildMarkwon(): g.b.a.e_2 {
        return g.b.a.e_2.a(context)
                .a(ThemePlugin(context, theme))
                .a(ChatImagesPlugin.create(context, ChatImageLoader.create(context)))
                .a(g.b.a.x.l_2.l { builder -> builder.a(EmojiShortcodeParser()).b() })
                .b()
    }

    fun refresh() {
        buildMarkwon().run {
            textView?.let {
                b(it, text ?: "")
            }
        }
        isEmptyText = computeEmptyText()
    }

    override fun toString(): String {
        // Falls back to the raw text, then to an empty string.
        return plainText?.toString() ?: text ?: ""
    }

    inner class EmojiShortcodeParser : g.b.a.x.i_2() {

        /**
         * Anchored at both ends, so only a whole run of word characters or hyphens between two
         * colons matches.
         */
        private val shortcodePattern = Pattern.compile("^:([\\w-]+):$")

        override fun e(): s? {

            // Strips the surrounding colons, e.g. ":smile:" becomes "smile".
            val shortcode = d(shortcodePattern)?.let {
                it.substring(1, it.length - 1)
            } ?: return null

            // Unknown shortcodes are shown as a placeholder image
            val backUpLink = "https://assets.example/v2/assets/images/logo.svg"

            return when {
                EmojiProvider.hasEmoji(shortcode) -> MarkdownNode(shortcode)
                else -> MarkdownNode(backUpLink, "logo")
            }

        }

        override fun m(): Char {
            return ':'
        }
    }

    inner class MarkdownNode : l.a.b.e_2 {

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

        fun createImageNode(): l.a.b.m_2 {
            return l.a.b.m_2(image, description)
        }

    }

    inner class NodeRenderer : g.b.a.l_2.c_2<MarkdownNode> {

        override fun a(visitor: g.b.a.l_2, node: MarkdownNode) {

            when {
                // A resolved unicode emoji takes precedence over an image; a node with neither
                // adds no output.
                node.parsed?.unicode != null -> visitor.h().d(node.parsed?.unicode)
                node.image != null -> {
                    visitor.s(node.createImageNode())
                }
                else -> {}
            }

            // The counter rises when both e() and g() are null and falls otherwise, so the result
            // depends on every custom node rendered.
            if (node.e() == null && node.g() == null){
                nestingLevel += 1
            } else {
                nestingLevel -= 1
            }
        }
    }

    inner class ThemePlugin(
            private val context: Context,
            private val theme: LinkStyle)
        : g.b.a.a() {

        override fun g(builder: g.b.a.v.c_2.a) {
            builder.F(0)
                    .E(theme.bgColor)
                    .C(theme.underlineColor)
                    .G(theme.textColor)
                    .y(theme.pressedTextColor)
                    .z(context.dpToPx(2))
        }

        override fun j(builder: g.b.a.l_2.b_2) {
            builder.b(v::class.java) { visitor: g.b.a.l_2, _: v -> visitor.n() }
            builder.b(MarkdownNode::class.java, NodeRenderer())
        }

        override fun f(builder: g.b.a.g_2.b_2) { }
    }

    class SizeResolver : g.b.a.w.j_2() {
        val density by lazy(LazyThreadSafetyMode.NONE) {
            Resources.getSystem().displayMetrics.density
        }

        override fun a(drawable: g.b.a.w.a): Rect {
            // A fixed square of 22 dp, e.g. density 2.0 gives a 44 by 44 px bound.
            val side = (22 * density).toInt()
            return Rect(0, 0, side, side)
        }
    }
}
