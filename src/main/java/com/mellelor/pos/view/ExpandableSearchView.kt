/*
 * Builds a horizontal search bar from a left icon, a text field and a right button, and drives it
 * through a small state machine in setState. Clicks, focus changes and text edits all turn into
 * State values, and each branch calls collapse, expand, updateClearButton, setFilledState or
 * clearSearch. Typed text becomes Filled states, which restart a one-second debounce before
 * SearchTextListener.onSearch runs on the main thread. In minified mode the field is hidden when
 * collapsed and the icon shows a red dot while text remains.
 */
package com.mellelor.pos.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.mellelor.pos.R
import data.Selection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.TextViewListener
import util.dpToPx

open class ExpandableSearchView<T: EditText> @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(c, attrs, defStyleAttr), TextViewListener {

    /**
     * Side length in pixels of both square icons, converted from 24 dp.
     */
    private val iconSize  = dpToPx(24, c)

    /**
     * Only readAttributes sets it, from the opened attribute, and only in minified mode.
     */
    var opened = false
        private set
    var minified = false
        private set

    /**
     * Starts as Collapsed, which makes the first reset return early without calling collapse.
     */
    var currentState: State = State.Collapsed
        protected set
    /**
     * Set from the defaultText attribute. The text watcher never turns text equal to it into a
     * search.
     */
    protected var labelText: String = ""

    private val logTag = this::class.simpleName

    /**
     * The lazy choice depends on minified, so init must read that attribute before anything
     * touches this property. Only the minified RedDotImageView expands on click; collapse and
     * expand cast to it only in that mode.
     */
    private val leftImageView: ImageView by lazy {
        if (minified) {
            RedDotImageView(c).apply {
                setImageDrawable(defaultImage)
                setOnClickListener { view ->
                    onExpandClick(this@ExpandableSearchView, view)
                }
            }
        } else {
            ImageView(c).apply {
                setImageDrawable(defaultImage)
            }
        }
    }
    private val rightImageView: ImageView by lazy(CancelImageFactory(c))
    /**
     * Optional cancelImage attribute. When it is set, an empty focused field shows it on the right
     * button, and a click on it goes to focusClickListener instead of clearing.
     */
    private var rightDrawable: Drawable? = null

    private var searchJob: Job? = null

    /**
     * The cast is unchecked: createEditText picks AutoCompleteTextView for AutoCompleteImageView
     * and a plain EditText otherwise, so T must match that choice.
     */
    val searchTextView: T by lazy { createEditText(c) as T }
    var searchTextListener: SearchTextListener? = null

    protected var defaultImage = ViewFactory.loadDrawable(c, R.drawable.ic_search)

    protected open var defaultStateImage = defaultImage

    protected val cancelImage = ViewFactory.loadDrawable(c, R.drawable.ic_close_24dp)

    private var hintText: String = ""

    var expandAnimator: ExpandAnimator? = null

    init {
        val array = c.obtainStyledAttributes(attrs, R.styleable.ExpandableSearchView, 0, 0)
        // Read first and on its own because the lazy initializer of leftImageView needs it before
        // readAttributes or addView first touch that view.
        minified = array.getBoolean(R.styleable.ExpandableSearchView_mini, false)
        array.recycle()
        attrs?.let {
            readAttributes(attrs)
        }
        setBackgroundResource(R.drawable.ice_shadow_background)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // setPadding resolves to this view, not to the LayoutParams, so the view gets 20 px
            // side padding when minified and 30 px otherwise; the width getters below add it in.
            val paddingVal = if (minified) 20 else 30
            setPadding(paddingVal, 0, paddingVal, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        addView(leftImageView, LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER_VERTICAL
        })
        // Width 0 with weight 0.9 lets the field take most of the room left after the fixed-size
        // left icon.
        addView(searchTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
            marginStart = 10
            weight = 0.9f
        })
        addView(rightImageView, LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            weight = 0.1f
            marginEnd = -15
        })
    }

    /**
     * Gets the desired width of the view in a collapsed state
     */
    val collapsedDesiredWidth: Int
        get() = leftImageView.width + paddingStart + paddingEnd

    /**
     * Gets the desired width of the view in a expanded state
     */
    val expandedDesiredWidth: Int
        get() {
            // Sums both icons, the measured hint width at the field's text size, and the side
            // padding. With 48 px icons, a hint measuring 120 px and 30 px padding on each side:
            // 48 + 48 + 120 + 30 + 30 = 276.
            var totalWidth = leftImageView.width + rightImageView.width
            val paint = Paint()
            paint.textSize = searchTextView.textSize
            totalWidth += paint.measureText(hintText).toInt()
            totalWidth += paddingStart + paddingEnd
            return totalWidth
        }

    /**
     * Any exception is only logged, so a failing attribute leaves the later settings in this block
     * unapplied; the array is recycled either way.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableSearchView, 0, 0)
        try {
            val text = array.getString(R.styleable.ExpandableSearchView_hint) ?: ""
            val defText = array.getString(R.styleable.ExpandableSearchView_defaultText) ?: ""
            // The text size defaults to 16 sp converted to pixels, matching the COMPLEX_UNIT_PX
            // unit used when it is applied.
            val defSize = array.getDimension(R.styleable.ExpandableSearchView_defaultTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics))
            // The default input type is plain text with suggestions turned off.
            val defInputType = array.getInt(R.styleable.ExpandableSearchView_defaultInputType, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            defaultImage = array.getDrawable(R.styleable.ExpandableSearchView_image) ?: defaultImage
            leftImageView.setImageDrawable(defaultImage)
            hintText = text
            setDefaultText(defText)
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defSize)
            searchTextView.setImeActionLabel(context.getString(R.string.search), EditorInfo.IME_ACTION_DONE)
            searchTextView.setImeOptions(EditorInfo.IME_ACTION_DONE)
            searchTextView.setMaxLines(1)
            searchTextView.setInputType(defInputType)
            val drawable = array.getDrawable(R.styleable.ExpandableSearchView_cancelImage)
            rightDrawable = drawable
            if (minified) {
                opened = array.getBoolean(R.styleable.ExpandableSearchView_opened, false)
            }
        } catch (e: Exception) {
            Log.d(logTag, "attrs exception: $e")
        } finally {
            array.recycle()
        }
    }

    /**
     * Falls back to labelText when the field is blank, including whitespace only.
     */
    protected open val textCollapsed: String
        get() {
            val text = searchTextView.text.toString()
            return if (text.isBlank()) {
                labelText
            } else {
                text
            }
        }

    private fun dispatchSearchText(text: String) {
        // Debounce. Each call cancels the pending job, so only text that stays unchanged for 1000
        // ms reaches onSearch. Typing "a" and then "ab" within a second gives one onSearch with
        // "ab". The scope has no dispatcher, so the wait runs on Dispatchers.Default and onSearch
        // is posted back to the main thread.
        searchJob?.cancel()
        searchJob = CoroutineScope(SupervisorJob()).launch {
            delay(1000)
            Handler(Looper.getMainLooper()).post { searchTextListener?.onSearch(text) }
        }
    }

    private fun createEditText(context: Context): EditText {
        // The runtime type picks the widget, which keeps the unchecked cast in searchTextView
        // valid for the subclass.
        return if (this is AutoCompleteImageView) {
            AutoCompleteTextView(context).apply {
                // Suggestions start after the first typed character.
                threshold = 1
                setDropDownBackgroundDrawable(ColorDrawable(Color.WHITE))
                setDropDownAnchor(this@ExpandableSearchView.id)
            }
        } else {
            EditText(context)
        }.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            isFocusable = true
            isFocusableInTouchMode = true
            background = null
            setTextColor(ContextCompat.getColor(context, R.color.textPrimary))
            onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
                onFocusChanged(view, hasFocus)
            }
            hint = getHint()
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        // Empty text and text equal to labelText never become Filled, so emptying
                        // the field starts no search.
                        if (s.isNotEmpty() && s.toString() != labelText) {
                            setState(State.Filled(s.toString()))
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Listeners get every change without the debounce, including the empty text
                // written by clearSearch.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    searchTextListener?.onTextChanged(s.toString())
                }
            })
            // Tapping the field moves it to Focused even when it already has focus.
            setOnClickListener { view -> onTextClick(view) }
        }
    }

    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            setState(State.Focused)
        }
    }

    private fun onTextClick(view: View) {
        setState(State.Focused)
    }

    private fun onExpandClick(view: ExpandableSearchView<*>, clickedView: View?) {
        Log.d(view.logTag, "onExpandClick: ")
        view.setState(State.Expanding)
    }

    private fun updateClearButton() {
        if (rightDrawable != null) {
            val policeText = searchTextView.text
            // The right drawable appears only while the field is empty. With text, the button
            // keeps its current image, such as the cancel image set by setFilledState.
            if (policeText.length == 0) {
                rightImageView.setImageDrawable(rightDrawable)
                rightImageView.visibility = View.VISIBLE
            }
        }
    }

    private fun setDefaultText(labelText: String) {
        if (labelText != this.labelText) {
            this.labelText = labelText
            searchTextView.hint = labelText
        }
    }

    sealed class State {
        object Collapsed : State()
        object Expanding : State()
        object Focused : State()
        object Cleared : State()
        class Filled(val text: String) : State()
    }

    open fun reset() {
        setState(State.Collapsed)
    }

    /**
     * Return whether or not the search field has focus
     *
     * @return whether or not the search field has focus
     */
    val isSearchFocused: Boolean
        get() = searchTextView.isFocused

    /**
     * With text, it empties the field, restores hintText and calls onClear. With an empty field,
     * it only drops focus. Both paths hide the right button.
     */
    protected open fun clearSearch() {
        val policeText = searchTextView.getText()
        if (policeText.length > 0) {
            searchTextView.setText("")
            searchTextView.hint = hintText
            searchTextListener?.onClear()
        } else {
            searchTextView.clearFocus()
        }
        rightImageView.visibility = View.GONE
    }

    protected open fun collapse() {
        // The text is kept in both modes; in minified mode the red dot shows whether any is left.
        if (minified) {
            searchTextView.visibility = GONE
            val text = searchTextView.text
            (leftImageView as RedDotImageView).setShowRedDot(text.isNotEmpty())
        } else {
            val text = searchTextView.text
            if (text.isEmpty()) {
                // textCollapsed returns labelText here, since the field is empty.
                searchTextView.hint = textCollapsed
            }
            searchTextView.clearFocus()
            rightImageView.visibility = GONE
        }
    }

    protected open fun expand() {
        val text = searchTextView.text
        // An empty field gets hintText back in place of the label set by collapse.
        if (text.isEmpty()) {
            searchTextView.setText("")
            searchTextView.setHint(hintText)
        }
        if (minified) {
            searchTextView.visibility = VISIBLE
            // The animator runs only in minified mode, where the field becomes visible again.
            expandAnimator?.onAnimate(this)
            (leftImageView as RedDotImageView).setShowRedDot(false)
        }
    }

    fun resetState() {
        setState(State.Collapsed)
    }

    /**
     * Runs for every Filled state, even repeated ones, so each keystroke restarts the debounce.
     */
    protected open fun setFilledState(newState: State.Filled) {
        rightImageView.setImageDrawable(cancelImage)
        rightImageView.visibility = VISIBLE
        dispatchSearchText(newState.text)
    }

    /**
     * Every branch except Filled skips its action when the state would repeat. Collapsed also
     * returns before recording, so a repeated Collapsed is not logged.
     */
    protected open fun setState(newState: State) {
        when (newState) {
            State.Collapsed -> {
                if (currentState is State.Collapsed) {
                    return
                }
                collapse()
            }
            State.Expanding -> {
                if (currentState !is State.Expanding) {
                    expand()
                }
            }
            State.Focused -> {
                if (currentState != State.Focused) {
                    updateClearButton()
                }
            }
            is State.Filled -> {
                setFilledState(newState)
            }
            State.Cleared -> {
                if (currentState !is State.Cleared) {
                    clearSearch()
                }
            }
            else -> {}
        }
        // Recorded even when the branch skipped its action, so currentState holds the last
        // requested state, apart from a repeated Collapsed.
        currentState = newState
        Log.d(logTag, "setState: ${newState.javaClass.simpleName} view $labelText")
    }

    override fun onClear(selection: Selection?) {
    }

    /**
     * Writing the text fires the watcher, so a non-empty selection becomes a Filled state and a
     * debounced search. The auto-complete variant also opens its list.
     */
    override fun onSelect(selection: Selection?) {
        searchTextView.setText(selection?.text)
        if (this is AutoCompleteImageView) {
            searchTextView.showDropDown()
        }
    }

    interface ExpandAnimator {
        fun onAnimate(expandableSearchView: ExpandableSearchView<*>?)
    }

    interface SearchTextListener {
        fun onSearch(text: String)
        fun onClear()
        fun onTextChanged(text: String)
    }

    interface FocusClickListener {
        fun onFocusClick()
    }

    var focusClickListener: FocusClickListener? = null

    /**
     * Serves as the lazy initializer for rightImageView. Being inner gives it access to
     * cancelImage, rightDrawable and setState.
     */
    private inner class CancelImageFactory(private val ctx: Context): () -> ImageView {
        override fun invoke(): ImageView {
            return ImageView(ctx).apply {
                setImageDrawable(cancelImage)
                visibility = GONE
                setOnClickListener{
                    // The button shows rightDrawable only after updateClearButton, so a click then
                    // goes to focusClickListener. Otherwise it shows cancelImage and a click moves
                    // the view to Cleared.
                    if (drawable == rightDrawable) {
                        focusClickListener?.onFocusClick()
                    } else {
                        setState(State.Cleared)
                    }
                }
            }
        }
    }

}
