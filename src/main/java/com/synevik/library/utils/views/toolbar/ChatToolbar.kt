/*
 * A horizontal bar whose labels are all recomputed by render from a handful of stored fields. The
 * setters for title, agents, online states and typing text store their value and call render, so
 * the order of those calls does not matter. The buttons and the counter are set directly and do
 * not depend on render. applyTheme derives one foreground colour from the bar's background, uses
 * it for text, icons and the counter, then renders again.
 */
package com.synevik.library.utils.views.toolbar

import android.content.Context
import android.graphics.PorterDuff
import android.text.SpannableString
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.models.chat.ChatStateModel
import app.utils.extensions.getContrastColor
import app.utils.extensions.resolveColor
import com.synevik.library.core.options.design.HCTheme
import top.defaults.drawabletoolbox.DrawableBuilder

/**
 * The chat's top bar: home button with the unread chats counter, the agents' avatar and names,
 * a status line (typing text, else the agent's or the team's online state), more and close
 * buttons.
 */
class ChatToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val homeButton: View
    private val counter: TextView
    private val avatar: TextView
    private val title: TextView
    private val subtitle: TextView
    private val moreButton: ImageView
    private val closeButton: ImageView

    /**
     * These inputs are read only by render; null means not set or not yet known.
     */
    private var agents: List<ChatStateModel> = emptyList()
    private var fixedTitle: String? = null
    private var typingText: CharSequence? = null
    private var agentOnline: Boolean? = null
    private var teamOnline: Boolean? = null
    private var foregroundColor = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.hc_chat_toolbar, this, true)
        homeButton = findViewById(R.id.hcToolbarHome)
        counter = findViewById(R.id.hcToolbarCounter)
        avatar = findViewById(R.id.hcToolbarAvatar)
        title = findViewById(R.id.hcToolbarTitle)
        subtitle = findViewById(R.id.hcToolbarSubtitle)
        moreButton = findViewById(R.id.hcToolbarMore)
        closeButton = findViewById(R.id.hcToolbarClose)
        // Starts with home and more hidden and the counter hidden at 0. Rendering from the empty
        // state leaves only the default title, with no avatar or subtitle.
        setHomeButtonVisible(false)
        setMoreButtonVisible(false)
        setNumber(0)
        render()
    }

    fun applyTheme(theme: HCTheme) {
        // A toolbar-specific background wins; without one, the theme's main colour is used.
        val background = resolveColor(theme.toolbarArea.backgroundColor ?: theme.mainColor)
        setBackgroundColor(background)
        foregroundColor = getContrastColor(background)
        title.setTextColor(foregroundColor)
        subtitle.setTextColor(foregroundColor)
        subtitle.alpha = 0.8f
        findViewById<ImageView>(R.id.hcToolbarHomeIcon).setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN)
        moreButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN)
        closeButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN)
        // The counter is drawn inverted: a foreground-coloured oval with text in the bar's
        // background colour.
        counter.setTextColor(background)
        counter.background = DrawableBuilder().oval().solidColor(foregroundColor).build()
        render()
    }

    fun setHomeButtonListener(listener: () -> Unit) {
        homeButton.setOnClickListener { listener() }
    }

    fun setCloseButtonListener(listener: () -> Unit) {
        closeButton.setOnClickListener { listener() }
    }

    fun setMoreButtonListener(listener: () -> Unit) {
        moreButton.setOnClickListener { listener() }
    }

    fun setHomeButtonVisible(visible: Boolean) {
        homeButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setMoreButtonVisible(visible: Boolean) {
        moreButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setMoreButtonEnabled(enabled: Boolean) {
        moreButton.isEnabled = enabled
        // When disabled, the button shows at 40% opacity, so it stays visible but reads as
        // inactive.
        moreButton.alpha = if (enabled) 1f else 0.4f
    }

    fun setTitle(text: String) {
        fixedTitle = text
        render()
    }

    fun setAgents(agents: List<ChatStateModel>) {
        this.agents = agents
        // Replacing the agents resets the agent state to the first agent's flag. A null there lets
        // render fall back to teamOnline.
        agentOnline = agents.firstOrNull()?.isOnline
        render()
    }

    /**
     * An agent's new online state (details is that agent) or the chat's (details null).
     */
    fun setStatus(isOnline: Boolean, details: Any?) {
        val agent = details as? ChatStateModel
        // Only the first agent's state is tracked. With agents A and B, a status for B is ignored,
        // while one for A or a null details updates it; render runs either way.
        if (agent == null || agents.isEmpty() || agents.first().id == agent.id) {
            agentOnline = isOnline
        }
        render()
    }

    fun setTeamOnline(online: Boolean) {
        teamOnline = online
        render()
    }

    /**
     * Null once nobody is typing.
     */
    fun setTypingStatus(text: SpannableString?) {
        typingText = text
        render()
    }

    /**
     * The unread chats counter; hidden at 0.
     */
    fun setNumber(number: Int) {
        // Example: 150 shows 99+ and 7 shows 7; 0 or less hides the badge.
        counter.text = if (number > 99) "99+" else number.toString()
        counter.visibility = if (number > 0) View.VISIBLE else View.GONE
    }

    private fun render() {
        val names = agents.mapNotNull { it.name?.takeIf { name -> name.isNotBlank() } }
        // Title order: the fixed title, else the non-blank agent names joined with commas (for
        // example A, B), else the default chat title.
        title.text = fixedTitle ?: names.joinToString(", ").ifEmpty { context.getString(R.string.chat_title) }

        val first = agents.firstOrNull()
        if (fixedTitle == null && first != null) {
            avatar.visibility = View.VISIBLE
            // Initials win, then the first letter of the name upper-cased, then a question mark.
            avatar.text = first.initials ?: first.name?.take(1)?.uppercase() ?: "?"
            val avatarColor = first.avatarColor ?: defaultAvatarColor()
            avatar.setTextColor(getContrastColor(avatarColor))
            avatar.background = DrawableBuilder().oval().solidColor(avatarColor).build()
        } else {
            avatar.visibility = View.GONE
        }

        // The first agent's state takes precedence; the team's is used only while that one is
        // unknown.
        val online = agentOnline ?: teamOnline
        // Typing text beats everything, even a fixed title. Otherwise a fixed title hides the
        // online line, and with no state known the subtitle is hidden.
        val status = when {
            typingText != null -> typingText
            fixedTitle != null -> null
            online == true -> context.getString(R.string.status_online)
            online == false -> context.getString(R.string.status_offline)
            else -> null
        }
        subtitle.text = status
        subtitle.visibility = if (status == null) View.GONE else View.VISIBLE
    }

    private fun defaultAvatarColor(): Int = resolveColor(R.color.hc_avatar_background)
}
