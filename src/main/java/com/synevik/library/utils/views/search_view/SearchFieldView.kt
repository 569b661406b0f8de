/*
 * A search input widget that inflates a card holding a text field, optional left and right icons
 * and a clear icon. Defaults are installed in init, then XML attributes are applied in the
 * constructor, and public setters later change the same inner views. Each edit runs two watchers:
 * one fades the clear icon in or out against the right icon, the other passes the text to
 * afterTextChangedListener unless it is 1 or 2 characters long. RecyclerView scroll changes slide
 * the whole view up or back, guarded by the expanded and animating flags.
 */
package com.synevik.library.utils.views.search_view

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.databinding.SearchFieldBinding
import app.utils.extensions.dpToPx
import com.synevik.library.utils.views.fab_down.FabScrollListener
import app.chat.view.TextChangeDebouncer
import kotlin.ranges.coerceAtLeast

internal class SearchFieldView : FrameLayout {

    /**
     * Inflated with this view as parent and attached at once, so every child view exists before
     * init and the constructor bodies run.
     */
    private val binding = SearchFieldBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Both animators are shared by every icon swap: animateIconSwap retargets them on each call,
     * so they only ever hold the targets of the latest swap.
     */
    private val showAnimator = AnimatorInflater.loadAnimator(context, R.animator.fade_in)
    private val hideAnimator = AnimatorInflater.loadAnimator(context, R.animator.fade_out)

    /**
     * Chooses which icons show: 0 shows only the left icon, 1 only the right, 2 both, and any
     * other value read from XML hides both. It also decides which icon getIcon returns.
     */
    var iconsVisibilityType = 2
    /**
     * animating blocks expand and collapse while a slide runs; expanded is true once the view has
     * been slid up by expand.
     */
    private var animating = false
    private var expanded = false
    private var onHideListener: (() -> Unit)? = null
    private var hint: String? = null
    private var textValue: String? = null
    private var clearButtonVisible = false
    /**
     * The layout params object whose margins were last reduced, compared by reference in
     * onAttachedToWindow.
     */
    private var marginsAppliedTo: ViewGroup.LayoutParams? = null

    /**
     * Only a non-null value is passed to the text field; assigning null stores null here but
     * leaves the previously installed listener on the field.
     */
    var editorActionListener: TextView.OnEditorActionListener? = null
        set(value) {
            value?.let {
                binding.text.setOnEditorActionListener(it)
            }

            field = value
        }

    /**
     * Called only from the TextChangeDebouncer callback in setupListeners; text of length 1 or 2
     * is never delivered.
     */
    var afterTextChangedListener: ((text: String) -> Unit)? = null
    var onClearIconClick: (() -> Unit)? = null
    var onFocusChangedListener: ((hasFocus: Boolean) -> Unit)? = null
    var onInputClickListener: (() -> Unit)? = null

    /**
     * The click handler wraps the given listener; assigning null leaves the earlier handler on the
     * icon, as with onRightIconClick.
     */
    var onLeftIconClick: (() -> Unit)? = null
        set(value) {
            value?.let { listener ->
                binding.iconLeft.setOnClickListener { listener() }
            }

            field = value
        }

    var onRightIconClick: (() -> Unit)? = null
        set(value) {
            value?.let { listener ->
                binding.iconRight.setOnClickListener { listener() }
            }

            field = value
        }

    /**
     * Instances built in code skip applyAttributes, so they keep the search IME action and plain
     * text input set in setupListeners.
     */
    constructor(context: Context) : super(context)

    /**
     * Kotlin runs property initializers and init before this body, so XML imeOptions, inputType
     * and other attributes override the defaults from setupListeners.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        applyAttributes(attrs)
    }

    init {
        setupListeners()
    }

    /**
     * Clearing goes through the Editable, so both watchers fire: the clear icon fades out, and the
     * debouncer callback gets an empty string, which passes its length check.
     */
    fun clearText() {
        binding.text.text?.clear()
    }

    val text: String?
        get() = binding.text.text?.toString()

    /**
     * Subtracts each card margin from this view's own margin, clamped at 0; a 16 px start margin
     * with an 8 px card margin becomes 8, and 4 px with 8 px becomes 0. The layout params must be
     * MarginLayoutParams and are changed in place.
     */
    private fun applyParentMargins() {
        val parentLayoutParams = layoutParams as MarginLayoutParams
        val currentLayoutParams = binding.card.layoutParams as LayoutParams

        parentLayoutParams.setMargins(
            (parentLayoutParams.marginStart - currentLayoutParams.marginStart).coerceAtLeast(0),
            (parentLayoutParams.topMargin - currentLayoutParams.topMargin).coerceAtLeast(0),
            (parentLayoutParams.marginEnd - currentLayoutParams.marginEnd).coerceAtLeast(0),
            (parentLayoutParams.bottomMargin - currentLayoutParams.bottomMargin).coerceAtLeast(0)
        )
    }

    /**
     * Reads only the attributes present in the set, in the TypedArray's index order, then recycles
     * the array. Since icon and iconTint go through getIcon, whether they hit the left or right
     * icon depends on whether iconsVisibility was already read in this loop.
     */
    private fun applyAttributes(attrs: AttributeSet?) {
        context?.obtainStyledAttributes(attrs, R.styleable.SearchFieldView)?.let { array ->
            if (array.indexCount > 0) {
                for (i in 0 until array.indexCount) {
                    val attrIndex = array.getIndex(i)
                    when (attrIndex) {
                        R.styleable.SearchFieldView_hint -> {
                            setHintStr(array.getString(attrIndex))
                        }

                        R.styleable.SearchFieldView_text -> {
                            setTextStr(array.getString(attrIndex))
                        }

                        R.styleable.SearchFieldView_icon -> {
                            // A missing resource yields -1, which setIcon treats as hiding the
                            // icon.
                            val icRes = array.getResourceId(attrIndex, -1)

                            setIcon(resId = icRes)
                        }

                        R.styleable.SearchFieldView_iconLeft -> {
                            val icRes = array.getResourceId(attrIndex, -1)

                            setIconLeft(icRes)
                        }

                        R.styleable.SearchFieldView_iconRight -> {
                            val icRes = array.getResourceId(attrIndex, -1)

                            setIconRight(icRes)
                        }

                        R.styleable.SearchFieldView_imeOptions -> {
                            binding.text.imeOptions = array.getInt(attrIndex, EditorInfo.IME_ACTION_SEARCH)
                        }

                        R.styleable.SearchFieldView_iconTint -> {
                            // getResourceId needs a color reference; a literal color value falls
                            // back to darker_gray.
                            val resId = array.getResourceId(attrIndex, android.R.color.darker_gray)
                            val color = ResourcesCompat.getColor(context.resources, resId, null)

                            setIconTint(color)
                        }

                        R.styleable.SearchFieldView_textColor -> {
                            val textColor = array.getColor(attrIndex, Color.GRAY)

                            setTextColor(textColor)
                        }

                        R.styleable.SearchFieldView_hintColor -> {
                            val hintColor = array.getColor(attrIndex, Color.GRAY)
                            binding.text.setHintTextColor(hintColor)
                        }

                        R.styleable.SearchFieldView_iconsVisibility -> {
                            iconsVisibilityType = array.getInt(attrIndex, 2)

                            // These visibilities can later be overridden by setIcon, setIconLeft
                            // or setIconRight, which show their icon for any id other than -1.
                            binding.iconRight.isVisible = iconsVisibilityType == 1 || iconsVisibilityType == 2
                            binding.iconLeft.isVisible = iconsVisibilityType == 0 || iconsVisibilityType == 2
                        }

                        R.styleable.SearchFieldView_maxLines -> {
                            binding.text.maxLines = array.getInt(attrIndex, 1)
                        }

                        R.styleable.SearchFieldView_inputType -> {
                            // Replaces the TYPE_CLASS_TEXT set in setupListeners; only the exact
                            // text-password combination checked in updateClearButton turns off the
                            // clear icon.
                            binding.text.inputType = array.getInt(attrIndex, InputType.TYPE_NULL)
                        }

                        R.styleable.SearchFieldView_maxLength -> {
                            val maxLength = array.getInt(attrIndex, -1)
                            // Negative or absent values leave the filters unchanged; 0 installs a
                            // filter that accepts no characters.
                            if (maxLength >= 0) {
                                binding.text.filters = arrayOf(
                                    InputFilter.LengthFilter(maxLength)
                                )
                            }
                        }

                        R.styleable.SearchFieldView_contentFont -> {
                            val contentFont = array.getInt(attrIndex, 0)
                            // Only value 1 switches the typeface; every other value keeps the
                            // default.
                            if (contentFont == 1) {
                                binding.text.typeface = ResourcesCompat.getFont(context, R.font.content_font)
                            }
                        }
                    }
                }
            }

            array.recycle()
        }
    }

    fun setHint(value: String?) {
        setHintStr(value)
    }

    fun setHint(@StringRes resId: Int) {
        val str = context.getString(resId)

        setHintStr(str)
    }

    fun setHintColor(color: Int) {
        binding.text.setHintTextColor(color)
    }

    fun setIcon(@DrawableRes resId: Int) {
        // Targets the left icon only when iconsVisibilityType is 0, otherwise the right icon; -1
        // hides it and any other id shows it.
        getIcon().apply {
            setImageResource(resId)
            isVisible = resId != -1
        }
    }

    fun setIconClearTint(@ColorInt color: Int) {
        binding.iconClear.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun setIconLeft(@DrawableRes resId: Int) {
        binding.iconLeft.apply {
            setImageResource(resId)
            isVisible = resId != -1
        }
    }

    fun setIconLeftTint(@ColorInt color: Int) {
        binding.iconLeft.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun setIconRight(@DrawableRes resId: Int) {
        binding.iconRight.apply {
            setImageResource(resId)
            isVisible = resId != -1
        }
    }

    fun setIconRightTint(@ColorInt color: Int) {
        binding.iconRight.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Uses the same choice as setIcon, so changing iconsVisibilityType between the two calls tints
     * a different view.
     */
    fun setIconTint(@ColorInt color: Int) {
        getIcon().colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun setInputBackgroundColor(@ColorInt color: Int) {
        binding.card.setCardBackgroundColor(color)
    }

    fun setText(value: String?) {
        setTextStr(value)
    }

    fun setTextColor(@ColorInt color: Int) {
        binding.text.setTextColor(color)
    }

    private fun setHintStr(value: String?) {
        hint = value

        binding.text.hint = value
    }

    /**
     * setText on the field runs both text watchers, just as typed input does.
     */
    private fun setTextStr(value: String?) {
        textValue = value

        binding.text.setText(value)
    }

    private fun getIcon(): ImageView {
        return if (iconsVisibilityType == 0) {
            binding.iconLeft
        } else {
            binding.iconRight
        }
    }

    private fun setupListeners() {
        // onClearIconClick runs before the text is cleared, so it can still read the old value
        // through text.
        binding.iconClear.setOnClickListener {
            onClearIconClick?.invoke()

            clearText()
        }

        binding.text.apply {
            // Defaults for the search field; XML attributes read later in the constructor may
            // replace them.
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {}

                override fun afterTextChanged(editable: Editable?) {
                    // The clear icon shows only while the field has focus and holds non-whitespace
                    // text, so typing only spaces hides it.
                    updateClearButton(binding.text.hasFocus() && if (editable != null) !editable.isBlank() else false)
                }
            })

            // The callback reads the field itself rather than receiving text. Lengths 1 and 2 are
            // dropped, so a cleared field (0) and 3 or more characters reach
            // afterTextChangedListener: "ab" delivers nothing, "abc" delivers "abc".
            val timeDebouncer = TextChangeDebouncer(500L) {
                val text = binding.text.text.toString()

                if (text.length in 1..2) {
                    // do nothing, too small search query
                } else {
                    afterTextChangedListener?.invoke(text)
                }
            }

            addTextChangedListener(timeDebouncer)

            // Unlike afterTextChanged this uses isNullOrEmpty, so a field holding only spaces gets
            // the clear icon when it gains focus.
            setOnFocusChangeListener { view, hasFocus ->
                updateClearButton(hasFocus && !binding.text.text.isNullOrEmpty())
                onFocusChangedListener?.invoke(hasFocus)
            }
        }

        binding.card.setOnClickListener {
            onInputClickListener?.invoke()
        }
    }

    /**
     * Acts only on a change of state, so repeated calls with the same value start no animation.
     * The inputType must equal the whole password combination to be excluded, and then
     * clearButtonVisible stays unchanged.
     */
    private fun updateClearButton(visible: Boolean) {
        // no clear button for password input
        if (clearButtonVisible != visible &&
            binding.text.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            clearButtonVisible = visible
            animateIconSwap(visible, binding.iconClear, binding.iconRight)
        }
    }

    /**
     * The inner text field holds the real focus, so it is cleared too; its focus listener then
     * hides the clear icon and reports false to onFocusChangedListener.
     */
    override fun clearFocus() {
        super.clearFocus()

        binding.text.clearFocus()
    }

    /**
     * When visible is true, visibleIc fades in and hiddenIc fades out; otherwise the roles swap.
     * The only caller passes the clear icon first and the right icon second.
     */
    private fun animateIconSwap(visible: Boolean, visibleIc: View, hiddenIc: View) {
        if (visible) {
            showAnimator.setTarget(visibleIc)
            hideAnimator.setTarget(hiddenIc)
            showAnimator.start()
            hideAnimator.start()
        } else {
            showAnimator.setTarget(hiddenIc)
            hideAnimator.setTarget(visibleIc)
            showAnimator.start()
            hideAnimator.start()
        }
    }

    private fun animateSlideIn(
        view: View,
        duration: Long,
        listener: ((isCancelled: Boolean) -> Unit)?,
    ) {
        // The offset is the view height plus its top and bottom margins, so a 48 px view with 8 px
        // and 4 px margins gets -60 px. Margins count as 0 when the params are not
        // MarginLayoutParams.
        val yOffset = -view.height.toFloat() -
            ((view.layoutParams as? MarginLayoutParams)?.topMargin ?: 0) -
            ((view.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)

        // Slides from the offset back to 0; the listener receives true on cancel and false on end.
        ObjectAnimator.ofFloat(view, "translationY", yOffset, 0f).apply {
            setDuration(duration)

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    listener?.invoke(false)
                }
                override fun onAnimationCancel(p0: Animator) {
                    listener?.invoke(true)
                }
                override fun onAnimationRepeat(p0: Animator) {}
            })

            start()
        }
    }

    private fun animateSlideOut(
        view: View,
        duration: Long,
        listener: ((isCancelled: Boolean) -> Unit)?,
    ) {
        val yOffset = -view.height.toFloat() -
            ((view.layoutParams as? MarginLayoutParams)?.topMargin ?: 0) -
            ((view.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)

        // Slides from 0 up to the offset; the height is read when the slide starts, so a view not
        // yet laid out moves only by its margins.
        ObjectAnimator.ofFloat(view, "translationY", 0f, yOffset).apply {
            setDuration(duration)

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    listener?.invoke(false)
                }
                override fun onAnimationCancel(p0: Animator) {
                    listener?.invoke(true)
                }
                override fun onAnimationRepeat(p0: Animator) {}
            })

            start()
        }
    }

    /**
     * A request made while a slide runs is dropped rather than queued, so a scroll change during
     * the animation has no effect.
     */
    fun expand() {
        if (!expanded && !animating) {
            animating = true

            // The callback ignores the cancel flag, so expanded becomes true even when the slide
            // is cancelled.
            animateSlideOut(this, animationDuration) {
                expanded = true
                animating = false
            }
        }
    }

    fun collapse() {
        if (expanded && !animating) {
            animating = true

            // onHideListener runs after the flags are reset, whether the slide ended or was
            // cancelled.
            animateSlideIn(this, animationDuration) {
                expanded = false
                animating = false

                onHideListener?.invoke()
            }
        }
    }

    /**
     * Each call adds another scroll listener and replaces the stored onHideListener, so attaching
     * twice makes both listeners drive this view.
     */
    fun attachToRecyclerView(
        recyclerView: RecyclerView,
        onHideListener: (() -> Unit)? = null,
    ) {
        this.onHideListener = onHideListener

        recyclerView.addOnScrollListener(
            FabScrollListener(
                context.dpToPx(50f)
            ) {
                onScrollVisibilityChanged(it)
            }
        )
    }

    /**
     * true expands and false collapses; either does nothing when the view is already in that state
     * or a slide is running.
     */
    fun onScrollVisibilityChanged(visible: Boolean) {
        if (visible) {
            expand()
        } else {
            collapse()
        }
    }

    /**
     * Margins are adjusted here because layoutParams are assigned by the parent before attachment.
     * They are adjusted once for each layoutParams, so a reattach does not subtract them again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The check uses !==, so a new params object is adjusted again even when its margins equal
        // the old ones.
        if (layoutParams !== marginsAppliedTo) applyParentMargins()
        marginsAppliedTo = layoutParams
    }

    companion object {
        /**
         * Slide duration in milliseconds, used for both directions.
         */
        private const val animationDuration = 175L
    }
}
