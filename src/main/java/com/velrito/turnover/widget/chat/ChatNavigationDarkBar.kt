/*
 * Builds a dark chat input bar that switches between a text field and a hold-to-record button,
 * slides a send button in when text exists, and toggles an emoji panel under the bar. Clicks go
 * through one onClick dispatcher. Text changes drive showSend and hideSend. Focus changes and the
 * emoji button move between the keyboard and the emoji panel, with short delays and window
 * soft-input tweaks. Three boolean flags hold the visible state, and the host must report keyboard
 * visibility through setKeyboardShown.
 */
package com.velrito.turnover.widget.chat

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.height
import com.velrito.turnover.common.extension.hideKeyboard
import com.velrito.turnover.common.extension.setSoftInputMode
import com.velrito.turnover.common.extension.showKeyboard
import com.velrito.turnover.common.extension.width
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.TurnoverTextView

class ChatNavigationDarkBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Distance the emoji, photo and send views slide left, and the amount the field background
     * shrinks, when the send button appears; it is the value 70 passed through dip.
     */
    private val sendOffset = dip(70)

    /**
     * Field background width captured after the first layout; hideSend restores it and showSend
     * subtracts sendOffset from it.
     */
    private var fieldBackgroundWidth = 0

    /**
     * Written only by setKeyboardShown, so it is only as accurate as the host's reports.
     */
    private var isKeyboardShown = false
    private var isSendShown = false
    private var isEmojiShown = false

    /**
     * Returns true when the text was accepted; only then is the field cleared.
     */
    private var eventSendText: ((String) -> Boolean)? = null
    private var eventToolbar: ((Int) -> Unit)? = null
    private var eventRecordAction: ((Int) -> Unit)? = null

    private val emojiLayout = ChatNavEmojiLayout(context)

    /**
     * The first lambda forwards record events to the host; the second relabels and recolours the
     * record view for events 0, 1 and 2.
     */
    private val recordTouchListener = AudioRecordTouchListener(
            { event ->
                eventRecordAction?.invoke(event)
            },
            { event ->
                findViewById<TurnoverTextView>(R.id.record).text = when (event) {
                    0 -> {
                        findViewById<TurnoverTextView>(R.id.record)
                            .setTTBackgroundColor(Color.parseColor("#3B3E43"))
                        "松开发送"
                    }
                    1 -> "松开取消"
                    2 -> {
                        findViewById<TurnoverTextView>(R.id.record)
                            .setTTBackgroundColor(ContextCompat.getColor(context, R.color.colorTitle))
                        "按住说话"
                    }
                    else -> null
                }
            }
        )

    /**
     * 0 is text mode and any other value is voice mode; the setter acts only on a real change, so
     * assigning the same value twice does nothing.
     */
    var inputType = 0
        set(value) {
            if (field != value) {
                if (value == 0) {
                    // 文字模式

                    findViewById<ImageView>(R.id.speak).setImageResource(R.drawable.svg_chat_nav_speak)

                    // Restores the text stashed in the record view's tag when leaving voice mode,
                    // then clears the tag so it is not restored twice.
                    findViewById<EditText>(R.id.field).setText(findViewById<TurnoverTextView>(R.id.record).tag as? String)
                    findViewById<TurnoverTextView>(R.id.record).visibility = View.GONE
                    findViewById<TurnoverTextView>(R.id.record).tag = null
                } else {
                    // 语音模式

                    findViewById<ImageView>(R.id.speak).setImageResource(R.drawable.svg_chat_nav_keyboard)

                    findViewById<TurnoverTextView>(R.id.record).visibility = View.VISIBLE
                    // The field's text is read into the tag before the field is cleared on the
                    // next line; swapping these two lines would stash an empty string. Clearing
                    // the field also fires afterTextChanged, which hides the send button.
                    findViewById<TurnoverTextView>(R.id.record).tag = content
                    findViewById<EditText>(R.id.field).setText(null)
                    hideEmoji()
                }

                field = value
            }
        }

    /**
     * Null text reads as an empty string.
     */
    var content: String
        get() = findViewById<EditText>(R.id.field).text?.toString() ?: ""
        set(value) {
            findViewById<EditText>(R.id.field).setText(value)
        }

    companion object {
        private const val ANIMATION_DURATION = 250L
        /**
         * Integer arithmetic: 250 / 5 * 2 = 100 ms, the wait used around keyboard hide and show.
         */
        private const val KEYBOARD_DELAY = ANIMATION_DURATION / 5 * 2
    }

    init {
        View.inflate(context, R.layout.widget_chat_navigation_dark_bar, this)

        findViewById<ImageView>(R.id.speak).setOnClickListener(this@ChatNavigationDarkBar)
        findViewById<View>(R.id.field_background).setOnClickListener(this@ChatNavigationDarkBar)
        findViewById<TurnoverTextView>(R.id.record).setOnTouchListener(recordTouchListener)
        findViewById<ImageView>(R.id.emoji).setOnClickListener(this@ChatNavigationDarkBar)
        findViewById<ImageView>(R.id.photo).setOnClickListener(this@ChatNavigationDarkBar)
        findViewById<TurnoverButton>(R.id.send).setOnClickListener(this@ChatNavigationDarkBar)

        setup()

        // Runs after the first layout so the real width is known, then sets that width back
        // explicitly so both send animations start from a fixed number.
        post {
            fieldBackgroundWidth = findViewById<View>(R.id.field_background).width
            findViewById<View>(R.id.field_background).width(fieldBackgroundWidth)
        }
    }

    private fun setup() {
        findViewById<EditText>(R.id.field).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Reacts only to gaining focus; if the emoji panel is open it gives way to the
                // keyboard.
                showKeyboardIfEmojiShown()
            }
        }

        findViewById<EditText>(R.id.field).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Empty text hides the send button; any text shows it. Both calls are guarded by
                // isSendShown, so typing more characters does not restart the animation.
                if (s.isNullOrEmpty()) {
                    hideSend()
                } else {
                    showSend()
                }
            }
        })

        // A measure spec of 0 is UNSPECIFIED, so measuredHeight becomes the panel's natural
        // height, the target of the open animation.
        emojiLayout.measure(0, 0)
        emojiLayout.setDarkTheme(true)
        emojiLayout.setOnEmojiListener(object : ChatNavEmojiLayout.OnEmojiListener {
            override fun onEmoji(emoji: String) {
                findViewById<EditText>(R.id.field).append(emoji)
            }

            override fun onFallback() {
                // A soft-keyboard DEL key-down sent to the field deletes like the keyboard's
                // backspace key.
                val deleteEvent = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
                // With the cursor at position 0 in non-empty text, DEL would delete nothing, so
                // the cursor first moves to the end; for example, with "ab" and the cursor at 0,
                // "b" is removed.
                if (findViewById<EditText>(R.id.field).selectionStart == 0 &&
                    findViewById<EditText>(R.id.field).selectionEnd == 0 &&
                    findViewById<EditText>(R.id.field).text.isNotEmpty()) {
                    findViewById<EditText>(R.id.field).setSelection(findViewById<EditText>(R.id.field).text.length)
                }
                findViewById<EditText>(R.id.field).dispatchKeyEvent(deleteEvent)
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.speak -> {
                if (inputType == 0) {
                    // The keyboard follows the mode being entered: leaving text mode (0) hides it,
                    // and returning to text mode shows it.
                    findViewById<EditText>(R.id.field).hideKeyboard()
                } else {
                    findViewById<EditText>(R.id.field).showKeyboard()
                }

                inputType = if (inputType == 0) 1 else 0
            }
            R.id.field_background -> {
                findViewById<EditText>(R.id.field).showKeyboard()
            }
            R.id.emoji -> {
                if (isEmojiShown) {
                    hideEmoji()
                } else {
                    showEmoji()
                }
            }
            R.id.photo -> {
                eventToolbar?.invoke(1)
            }
            R.id.send -> {
                // With no callback registered, tapping send does nothing.
                eventSendText?.apply {
                    if (invoke(findViewById<EditText>(R.id.field).text.toString())) {
                        findViewById<EditText>(R.id.field).text = null
                    }
                }
            }
        }
    }

    fun setCallbacks(sendText: (String) -> Boolean, recordAction: ((Int) -> Unit)? = null, toolbar: ((Int) -> Unit)? = null) {
        eventSendText = sendText
        eventRecordAction = recordAction
        eventToolbar = toolbar
    }

    /**
     * Type 2 shows the speak and photo buttons and type 4 hides them; any other value leaves them
     * unchanged.
     */
    fun setChatType(type: Int) {
        when (type) {
            2 -> {
                findViewById<ImageView>(R.id.speak).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.photo).visibility = View.VISIBLE
            }
            4 -> {
                findViewById<ImageView>(R.id.speak).visibility = View.GONE
                findViewById<ImageView>(R.id.photo).visibility = View.GONE
            }
        }
    }

    fun setKeyboardShown(shown: Boolean) {
        isKeyboardShown = shown
        if (!shown) {
            // Dropping focus lets the next tap on the field gain focus again and run the focus
            // listener.
            findViewById<EditText>(R.id.field).clearFocus()
        }
    }

    private fun hideSend() {
        if (isSendShown) {
            val emojiAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.emoji), "translationX", 0f)
            val photoAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.photo), "translationX", 0f)
            val sendAnimator = ObjectAnimator.ofFloat(findViewById<TurnoverButton>(R.id.send), "translationX", 0f)
            val paddingAnimator = ObjectAnimator().apply {
                // Animates the background from its current layout width back to the captured
                // width.
                setIntValues(findViewById<View>(R.id.field_background).layoutParams.width, fieldBackgroundWidth)
                addUpdateListener { animator ->
                    findViewById<View>(R.id.field_background).width(animator.animatedValue as Int)
                }
            }

            AnimatorSet().apply {
                playTogether(
                    emojiAnimator,
                    photoAnimator,
                    sendAnimator,
                    paddingAnimator
                )

                duration = ANIMATION_DURATION
                start()
            }

            // The flag flips as soon as the animation starts, so a quick opposite change starts a
            // new animation from the views' current positions.
            isSendShown = false
        }
    }

    private fun showSend() {
        if (!isSendShown) {
            val emojiAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.emoji), "translationX", -sendOffset.toFloat())
            val photoAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.photo), "translationX", -sendOffset.toFloat())
            val sendAnimator = ObjectAnimator.ofFloat(findViewById<TurnoverButton>(R.id.send), "translationX", -sendOffset.toFloat())
            val paddingAnimator = ObjectAnimator().apply {
                // For example, a 600 px background shrinks toward 600 − sendOffset while the three
                // buttons slide left by the same amount.
                setIntValues(findViewById<View>(R.id.field_background).layoutParams.width, fieldBackgroundWidth - sendOffset)
                addUpdateListener { animator ->
                    findViewById<View>(R.id.field_background).width(animator.animatedValue as Int)
                }
            }

            AnimatorSet().apply {
                playTogether(
                    emojiAnimator,
                    photoAnimator,
                    sendAnimator,
                    paddingAnimator
                )

                duration = ANIMATION_DURATION
                start()
            }

            isSendShown = true
        }
    }

    private fun showEmoji() {
        if (!isEmojiShown) {
            // The panel is added to extension_layout the first time it is shown and is not removed
            // afterwards.
            if (emojiLayout.parent == null) {
                findViewById<LinearLayout>(R.id.extension_layout).addView(emojiLayout)
            }

            // With the keyboard up, the panel appears without animation after the keyboard closes;
            // otherwise extension_layout grows from 1 to the panel's measured height over 250 ms.
            if (isKeyboardShown) {
                showEmojiIfKeyboardShown()
            } else {
                ObjectAnimator().apply {
                    setIntValues(1, emojiLayout.measuredHeight)
                    addUpdateListener { animator ->
                        findViewById<LinearLayout>(R.id.extension_layout).apply {
                            layoutParams.height = animator.animatedValue as Int
                            requestLayout()
                        }
                    }

                    duration = ANIMATION_DURATION
                    start()
                }
            }

            isEmojiShown = true
        }
    }

    private fun hideEmoji() {
        if (isEmojiShown) {
            ObjectAnimator().apply {
                // The panel collapses to 1, the same height the open animation starts from, and is
                // not set to 0.
                setIntValues(emojiLayout.measuredHeight, 1)
                addUpdateListener { animator ->
                    findViewById<LinearLayout>(R.id.extension_layout).apply {
                        layoutParams.height = animator.animatedValue as Int
                        requestLayout()
                    }
                }

                duration = ANIMATION_DURATION
                start()
            }

            isEmojiShown = false
        }
    }

    /**
     * The parent is pinned while the keyboard closes. After KEYBOARD_DELAY (100 ms), it returns to
     * MATCH_PARENT and the panel gets its full height in one step.
     */
    private fun showEmojiIfKeyboardShown() {
        lockParentSize()

        findViewById<EditText>(R.id.field).hideKeyboard()
        postDelayed({
            unlockParentSize()
            findViewById<LinearLayout>(R.id.extension_layout).height(emojiLayout.measuredHeight)
        }, KEYBOARD_DELAY)
    }

    /**
     * ADJUST_NOTHING stops the window from resizing while the keyboard opens. After 100 ms,
     * ADJUST_RESIZE is restored and the panel collapses to 1. If the context is not an
     * AppCompatActivity, the mode is left unchanged.
     */
    private fun showKeyboardIfEmojiShown() {
        if (isEmojiShown) {
            (context as? AppCompatActivity)?.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)

            postDelayed({
                (context as? AppCompatActivity)?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
                findViewById<LinearLayout>(R.id.extension_layout).height(1)
            }, KEYBOARD_DELAY)

            // The flag is cleared right away rather than through hideEmoji, so no collapse
            // animation runs.
            isEmojiShown = false
        }
    }

    // Pins the parent to its current height while the keyboard is hidden
    private fun lockParentSize() {
        (parent as ViewGroup).apply {
            height(height)
        }
    }

    /**
     * Undoes lockParentSize by giving the parent a MATCH_PARENT height.
     */
    private fun unlockParentSize() {
        (parent as ViewGroup).apply {
            height(ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * For the host to call on a touch outside the bar: it hides the keyboard if one was reported
     * shown and collapses the emoji panel if it is open.
     */
    fun touchOutside() {
        if (isKeyboardShown) {
            findViewById<EditText>(R.id.field).hideKeyboard()
        }

        if (isEmojiShown) {
            hideEmoji()
        }
    }

}
