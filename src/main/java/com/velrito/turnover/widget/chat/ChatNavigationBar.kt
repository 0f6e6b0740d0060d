/*
 * A chat input bar that switches between typed text, hold-to-talk voice recording, an emoji panel
 * and a burn-mode toolbar, and reports user actions through the four callbacks passed to
 * setCallbacks. Child views come from the inflated layout and are looked up by id on each use.
 * Boolean flags record the keyboard, emoji panel, send button, burn mode and burn clock; each
 * show/hide pair checks its flag, so a repeated call does nothing instead of restarting the
 * animation. Text edits slide the send button in and out, while the emoji panel and soft keyboard
 * trade places through delayed posts. The host must report keyboard visibility with
 * setKeyboardShown and call touchOutside to reset the bar.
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
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.height
import com.velrito.turnover.common.extension.hideKeyboard
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.setSoftInputMode
import com.velrito.turnover.common.extension.showKeyboard
import com.velrito.turnover.common.extension.width
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.TurnoverTextView

class ChatNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Pixel distance that the emoji and send views slide left, and how much the field background
     * shrinks, while the send button is shown. For example, if dip(70) gives 210 px and
     * fieldBackgroundWidth is 800, the background animates to 590.
     */
    private val sendOffset = dip(70)

    private var isKeyboardShown = false
    private var isEmojiShown = false
    private var isSendShown = false
    private var isBurnMode = false
    private var isBurnClockExpanded = false
    /**
     * Natural width of field_background, captured in the post from init after the first layout. It
     * stays 0 until then.
     */
    private var fieldBackgroundWidth = 0
    /**
     * Last burn duration chosen, in seconds. It starts at 15 and is reported again each time burn
     * mode is entered.
     */
    private var burnSeconds = 15

    private val emojiLayout: ChatNavEmojiLayout
    private val recordTouchListener: AudioRecordTouchListener

    /**
     * A true return means the text was accepted; only then is the field cleared.
     */
    private var eventSendText: ((text: String) -> Boolean)? = null
    /**
     * Receives each action code from AudioRecordTouchListener unchanged.
     */
    private var eventRecordAction: ((action: Int) -> Unit)? = null
    /**
     * Receives 1 photo, 2 camera, 3 turnover, 4 video, 5 file or 6 location. The burn-mode photo,
     * camera and location icons report the same ids as the normal ones.
     */
    private var eventToolbar: ((id: Int) -> Unit)? = null
    /**
     * Receives 0 when burn mode is off or reset, otherwise the chosen number of seconds.
     */
    private var eventChooseBurnTime: ((sec: Int) -> Unit)? =  null

    /**
     * 0 is text input and 1 is voice recording. Switching to 1 stores the typed text in the record
     * view's tag and empties the field; switching back to 0 restores the text and clears the tag.
     * Assigning the current value does nothing.
     */
    var inputType = 0
        set(value) {
            if (field != value) {
                if (value == 0) {
                    findViewById<ImageView>(R.id.speak).setImageResource(R.drawable.svg_chat_nav_speak)
                    // A tag that is missing or not a String gives an empty field.
                    findViewById<EditText>(R.id.field).setText(findViewById<TurnoverTextView>(R.id.record).tag as? String)
                    findViewById<TurnoverTextView>(R.id.record).visibility = View.GONE
                    findViewById<TurnoverTextView>(R.id.record).tag = null
                } else {
                    findViewById<ImageView>(R.id.speak).setImageResource(R.drawable.svg_chat_nav_keyboard)
                    findViewById<TurnoverTextView>(R.id.record).visibility = View.VISIBLE
                    // The content is read into the tag before setText(null) on the next line, so
                    // the typed text is kept. Reversing the two lines would store an empty string.
                    findViewById<TurnoverTextView>(R.id.record).tag = content
                    findViewById<EditText>(R.id.field).setText(null)
                    // Closes the emoji panel so it is not left open while in voice mode.
                    hideEmoji()
                }
                field = value
            }
        }

    init {
        emojiLayout = ChatNavEmojiLayout(context)
        // The first lambda forwards record actions to the host. The second sets the record label
        // for each action: 0 turns the background grey, 1 changes only the label, 2 restores
        // colorBackground, and any other code sets the text to null.
        recordTouchListener = AudioRecordTouchListener({ action ->
            eventRecordAction?.invoke(action)
        }, { action ->
            findViewById<TurnoverTextView>(R.id.record).text = when (action) {
                0 -> {
                    findViewById<TurnoverTextView>(R.id.record).setTTBackgroundColor(Color.parseColor("#E5E5E5"))
                    "松开发送"
                }
                1 -> "松开取消"
                2 -> {
                    findViewById<TurnoverTextView>(R.id.record).setTTBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground))
                    "按住说话"
                }
                else -> null
            }
        })

        // Inflation must happen before any findViewById below. The record lambdas only look up
        // views when they are invoked, so they can be created earlier.
        View.inflate(context, R.layout.widget_chat_navigation_bar, this)

        findViewById<ImageView>(R.id.speak).setOnClickListener(this)
        findViewById<View>(R.id.field_background).setOnClickListener(this)
        findViewById<TurnoverTextView>(R.id.record).setOnTouchListener(recordTouchListener)
        findViewById<ImageView>(R.id.emoji).setOnClickListener(this)
        findViewById<TurnoverButton>(R.id.send).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconPhoto).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconCamera).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconTurnover).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconVideo).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconFile).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.iconBurn).setOnClickListener(this)
        findViewById<ImageView>(R.id.burnIconPhoto).setOnClickListener(this)
        findViewById<ImageView>(R.id.burnIconCamera).setOnClickListener(this)
        findViewById<ImageView>(R.id.burnIconLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.burnIconBurn).setOnClickListener(this)
        findViewById<TextView>(R.id.burn_5s).setOnClickListener(this)
        findViewById<TextView>(R.id.burn_15s).setOnClickListener(this)
        findViewById<TextView>(R.id.burn_30s).setOnClickListener(this)
        findViewById<TextView>(R.id.burn_1m).setOnClickListener(this)
        findViewById<TextView>(R.id.burn_5m).setOnClickListener(this)
        findViewById<TextView>(R.id.burn_15m).setOnClickListener(this)

        // Needs the inflated views, so it runs after the listeners are attached.
        setup()

        // Posted so it runs once field_background has a measured width. Writing that width back
        // gives it a fixed pixel size, which showSend and hideSend then animate to and from
        // through layoutParams.width.
        post {
            fieldBackgroundWidth = findViewById<View>(R.id.field_background).width
            findViewById<View>(R.id.field_background).width(fieldBackgroundWidth)
        }
    }

    private fun setup() {
        // Parks burn_layout just past the right screen edge; enterBurn slides it to x = 0.
        findViewById<View>(R.id.burn_layout).x = screenWidth.toFloat()

        // Gaining focus while the emoji panel is open swaps the panel for the keyboard.
        findViewById<EditText>(R.id.field).setOnFocusChangeListener { _: View, hasFocus: Boolean -> if (hasFocus) showKeyboardIfEmojiShown() }

        findViewById<EditText>(R.id.field).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // The send button slides in on the first non-empty text and out when the text is
                // emptied. The isSendShown check turns other edits into no-ops.
                if (s.isNullOrEmpty())
                    hideSend()
                else
                    showSend()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires when exactly one character was inserted (before 0, count 1) and the whole
                // text now ends with '@'. The keyboard is then hidden.
                if (!s.isNullOrEmpty() && s.last() == '@' && before == 0 && count == 1) {
                    findViewById<EditText>(R.id.field).hideKeyboard()
                }
            }
        })

        // Both measure specs are 0, which is MeasureSpec UNSPECIFIED, so measuredHeight becomes
        // the panel's natural height. That height is the target for showing and hiding the emoji
        // panel.
        emojiLayout.measure(0, 0)

        emojiLayout.setOnEmojiListener(object : ChatNavEmojiLayout.OnEmojiListener {
            override fun onEmoji(emoji: String) {
                findViewById<EditText>(R.id.field).append(emoji)
            }

            override fun onFallback() {
                // Deletes one character by dispatching a single soft-keyboard DEL key-down to the
                // field, as a backspace key would.
                val keyEvent = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
                findViewById<EditText>(R.id.field).apply {
                    // With the cursor at position 0, DEL would remove nothing, so the cursor is
                    // first moved to the end. For example, "ab" with the cursor at 0 becomes
                    // cursor 2, and DEL then removes 'b'.
                    if (selectionStart == 0 && selectionEnd == 0 && text.length > 0) {
                        setSelection(text.length)
                    }
                }
                findViewById<EditText>(R.id.field).dispatchKeyEvent(keyEvent)
            }
        })
    }

    /**
     * Routes every clickable child registered in init. Ids not listed here are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.emoji -> if (isEmojiShown) hideEmoji() else showEmoji()

            R.id.field_background -> findViewById<EditText>(R.id.field).showKeyboard()

            R.id.send -> {
                eventSendText?.let {
                    val field = findViewById<EditText>(R.id.field)
                    // The field is cleared only when the host callback accepts the text. With no
                    // callback set, nothing happens.
                    if (it.invoke(field.text.toString()))
                        field.setText(null)
                }
            }

            R.id.speak -> {
                // Going from text to voice hides the keyboard; going from voice to text shows it.
                // inputType is flipped afterwards, so its setter swaps the field and record views.
                if (inputType == 0)
                    findViewById<EditText>(R.id.field).hideKeyboard()
                else findViewById<EditText>(R.id.field).showKeyboard()

                inputType = if (inputType == 0) 1 else 0
            }

            R.id.iconPhoto, R.id.burnIconPhoto -> {
                eventToolbar?.invoke(1)
            }

            R.id.iconCamera, R.id.burnIconCamera -> {
                eventToolbar?.invoke(2)
            }

            R.id.iconTurnover -> {
                eventToolbar?.invoke(3)
            }

            R.id.iconVideo -> {
                eventToolbar?.invoke(4)
            }

            R.id.iconFile -> {
                eventToolbar?.invoke(5)
            }

            R.id.iconLocation, R.id.burnIconLocation -> {
                eventToolbar?.invoke(6)
            }

            // Entering burn mode reports the last chosen duration. burnIconBurn below leaves burn
            // mode and reports 0.
            R.id.iconBurn -> {
                enterBurn()
                eventChooseBurnTime?.invoke(burnSeconds)
            }

            R.id.burnIconBurn -> {
                exitBurn()
                eventChooseBurnTime?.invoke(0)
            }

            // The first tap on any duration label expands the list. A tap while it is expanded
            // selects that label, collapses the list keeping only that label visible, and reports
            // its seconds; for example burn_1m gives 60.
            R.id.burn_5s, R.id.burn_15s, R.id.burn_30s, R.id.burn_1m, R.id.burn_5m, R.id.burn_15m -> {
                if (isBurnClockExpanded) {
                    collapseBurnClock(v.id)
                    burnSeconds = when(v.id) {
                        R.id.burn_5s -> 5
                        R.id.burn_15s -> 15
                        R.id.burn_30s -> 30
                        R.id.burn_1m -> 60
                        R.id.burn_5m -> 300
                        R.id.burn_15m -> 900
                        else -> 0
                    }
                    eventChooseBurnTime?.invoke(burnSeconds)
                } else {
                    expandBurnClock()
                }
            }
        }
    }

    /**
     * All four callbacks are replaced. Any omitted one becomes null. chooseBurnTime hears 0 at
     * once, as the bar starts out of burn mode.
     */
    fun setCallbacks(sendText: (text: String) -> Boolean, recordAction: ((action: Int) -> Unit)? = null, toolbar: ((id: Int) -> Unit)? = null, chooseBurnTime: ((v: Int) -> Unit)? = null) {
        eventSendText = sendText
        eventRecordAction = recordAction
        eventToolbar = toolbar
        eventChooseBurnTime = chooseBurnTime
        chooseBurnTime?.invoke(0)
    }

    /**
     * -1 is a text-only mode: it sets the hint, shows the keyboard, and hides speak, burn_layout
     * and all seven toolbar icons. 1 hides burn_layout, turnover and burn. 3 dims to 0.2 and
     * disables six icons, leaving turnover alone. Any other value re-enables those six icons.
     * Views hidden by -1 or 1 are not made visible again by a later call.
     */
    fun setChatType(type: Int, hint: String? = null) {
        when (type) {
            -1 -> {
                findViewById<EditText>(R.id.field).apply {
                    this.hint = hint
                    showKeyboard()
                }
                findViewById<ImageView>(R.id.speak).visibility = View.GONE
                findViewById<View>(R.id.burn_layout).visibility = View.GONE
                findViewById<ImageView>(R.id.iconPhoto).visibility = View.GONE
                findViewById<ImageView>(R.id.iconCamera).visibility = View.GONE
                findViewById<ImageView>(R.id.iconTurnover).visibility = View.GONE
                findViewById<ImageView>(R.id.iconVideo).visibility = View.GONE
                findViewById<ImageView>(R.id.iconFile).visibility = View.GONE
                findViewById<ImageView>(R.id.iconLocation).visibility = View.GONE
                findViewById<ImageView>(R.id.iconBurn).visibility = View.GONE
            }
            1 -> {
                findViewById<View>(R.id.burn_layout).visibility = View.GONE
                findViewById<ImageView>(R.id.iconTurnover).visibility = View.GONE
                findViewById<ImageView>(R.id.iconBurn).visibility = View.GONE
            }
            3 -> {
                findViewById<ImageView>(R.id.iconPhoto).apply { this.alpha = .2f; isEnabled = false }
                findViewById<ImageView>(R.id.iconCamera).apply { this.alpha = .2f; isEnabled = false }
                findViewById<ImageView>(R.id.iconVideo).apply { this.alpha = .2f; isEnabled = false }
                findViewById<ImageView>(R.id.iconFile).apply { this.alpha = .2f; isEnabled = false }
                findViewById<ImageView>(R.id.iconLocation).apply { this.alpha = .2f; isEnabled = false }
                findViewById<ImageView>(R.id.iconBurn).apply { this.alpha = .2f; isEnabled = false }
            }
            else -> {
                findViewById<ImageView>(R.id.iconPhoto).apply { this.alpha = 1f; isEnabled = true }
                findViewById<ImageView>(R.id.iconCamera).apply { this.alpha = 1f; isEnabled = true }
                findViewById<ImageView>(R.id.iconVideo).apply { this.alpha = 1f; isEnabled = true }
                findViewById<ImageView>(R.id.iconFile).apply { this.alpha = 1f; isEnabled = true }
                findViewById<ImageView>(R.id.iconLocation).apply { this.alpha = 1f; isEnabled = true }
                findViewById<ImageView>(R.id.iconBurn).apply { this.alpha = 1f; isEnabled = true }
            }
        }
    }

    /**
     * Shows the keyboard, then appends to the end of the text whatever the cursor position.
     */
    fun appendContent(content: String) {
        findViewById<EditText>(R.id.field).showKeyboard()
        findViewById<EditText>(R.id.field).append(content)
    }

    /**
     * Text of the input field, read as "" when the editable is null.
     */
    var content: String
        get() = findViewById<EditText>(R.id.field).text?.toString() ?: ""
        set(value) = findViewById<EditText>(R.id.field).setText(value)

    /**
     * The bar does not detect the keyboard itself, so the host must call this. On hide, focus is
     * cleared so the next focus gain fires the listener in setup again.
     */
    fun setKeyboardShown(isShown: Boolean) {
        isKeyboardShown = isShown
        if (!isShown) findViewById<EditText>(R.id.field).clearFocus()
    }

    private fun hideSend() {
        if (isSendShown) {
            // Emoji and send slide back to translation 0 while the background widens from its
            // current layout width to fieldBackgroundWidth, all together over 250 ms.
            AnimatorSet().apply {
                playTogether(ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.emoji), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<TurnoverButton>(R.id.send), "translationX", 0f),
                        ObjectAnimator().apply {
                            // This animator has no target; only its update listener changes the
                            // width, so each frame's int value becomes the view width.
                            setIntValues(findViewById<View>(R.id.field_background).layoutParams.width, fieldBackgroundWidth)
                            addUpdateListener { findViewById<View>(R.id.field_background).width(it.animatedValue as Int) }
                        })
                duration = 250
                start()
            }

            isSendShown = false
        }
    }

    private fun showSend() {
        if (!isSendShown) {
            // Mirrors hideSend: emoji and send slide left by sendOffset while the background
            // narrows by the same amount.
            AnimatorSet().apply {
                playTogether(ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.emoji), "translationX", -sendOffset.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<TurnoverButton>(R.id.send), "translationX", -sendOffset.toFloat()),
                        ObjectAnimator().apply {
                            setIntValues(findViewById<View>(R.id.field_background).layoutParams.width, fieldBackgroundWidth - sendOffset)
                            addUpdateListener { findViewById<View>(R.id.field_background).width(it.animatedValue as Int) }
                        })
                duration = 250
                start()
            }

            isSendShown = true
        }
    }

    private fun enterBurn() {
        if (!isBurnMode) {
            // burn_layout slides from the right edge to x = 0 while all seven normal toolbar icons
            // move left by a full screen width, out of view.
            AnimatorSet().apply {
                playTogether(ObjectAnimator.ofFloat(findViewById<View>(R.id.burn_layout), "x", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconPhoto), "translationX", -screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconCamera), "translationX", -screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconTurnover), "translationX", -screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconVideo), "translationX", -screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconFile), "translationX", -screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconLocation), "translationX", -screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconBurn), "translationX", -screenWidth.toFloat()))
                duration = 250
                start()
            }

            isBurnMode = true
        }
    }

    private fun exitBurn() {
        if (isBurnMode) {
            // Reverses enterBurn: burn_layout returns to x = screenWidth and the toolbar icons
            // return to translation 0.
            AnimatorSet().apply {
                playTogether(ObjectAnimator.ofFloat(findViewById<View>(R.id.burn_layout), "x", screenWidth.toFloat()),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconPhoto), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconCamera), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconTurnover), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconVideo), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconFile), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconLocation), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iconBurn), "translationX", 0f))
                duration = 250
                start()
            }

            isBurnMode = false
        }
    }

    private fun expandBurnClock() {
        if (!isBurnClockExpanded) {
            AnimatorSet().apply {
                // The four burn icons are pushed right by the bar width minus iconPhoto's x, which
                // takes them past the right edge. The duration labels fade in and fan out by
                // multiples of burn_5s's width; with a 100 px label, burn_15m moves to 500, and
                // the arrow moves to 500 and turns 180 degrees.
                playTogether(ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconPhoto), "translationX", width.toFloat() - findViewById<View>(R.id.iconPhoto).x),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconCamera), "translationX", width.toFloat() - findViewById<View>(R.id.iconPhoto).x),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconLocation), "translationX", width.toFloat() - findViewById<View>(R.id.iconPhoto).x),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconBurn), "translationX", width.toFloat() - findViewById<View>(R.id.iconPhoto).x),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_5s), "alpha", 1f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15s), "translationX", 1f * findViewById<TextView>(R.id.burn_5s).width), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15s), "alpha", 1f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_30s), "translationX", 2f * findViewById<TextView>(R.id.burn_5s).width), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_30s), "alpha", 1f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_1m), "translationX", 3f * findViewById<TextView>(R.id.burn_5s).width), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_1m), "alpha", 1f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_5m), "translationX", 4f * findViewById<TextView>(R.id.burn_5s).width), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_5m), "alpha", 1f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15m), "translationX", 5f * findViewById<TextView>(R.id.burn_5s).width), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15m), "alpha", 1f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burn_arrow), "translationX", 5f * findViewById<TextView>(R.id.burn_5s).width),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burn_arrow), "rotation", 180f))
                duration = 250
                start()
            }

            isBurnClockExpanded = true
        }
    }

    private fun collapseBurnClock(burnSelectedId: Int) {
        if (isBurnClockExpanded) {
            AnimatorSet().apply {
                // Everything moves back to translation 0. Only the label whose id equals
                // burnSelectedId stays opaque, so passing 0, as revert does, fades out every
                // label.
                playTogether(ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconPhoto), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconCamera), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconLocation), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burnIconBurn), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_5s), "alpha", if (R.id.burn_5s == burnSelectedId) 1f else 0f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15s), "translationX", 0f), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15s), "alpha", if (R.id.burn_15s == burnSelectedId) 1f else 0f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_30s), "translationX", 0f), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_30s), "alpha", if (R.id.burn_30s == burnSelectedId) 1f else 0f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_1m), "translationX", 0f), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_1m), "alpha", if (R.id.burn_1m == burnSelectedId) 1f else 0f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_5m), "translationX", 0f), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_5m), "alpha", if (R.id.burn_5m == burnSelectedId) 1f else 0f),
                        ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15m), "translationX", 0f), ObjectAnimator.ofFloat(findViewById<TextView>(R.id.burn_15m), "alpha", if (R.id.burn_15m == burnSelectedId) 1f else 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burn_arrow), "translationX", 0f),
                        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.burn_arrow), "rotation", 0f))
                duration = 250
                start()
            }

            isBurnClockExpanded = false
        }
    }

    private fun showEmoji() {
        if (!isEmojiShown) {
            // The panel is added to extension_layout only on first use; the parent check stops a
            // second add.
            if (emojiLayout.parent == null) findViewById<LinearLayout>(R.id.extension_layout).addView(emojiLayout)

            // If the keyboard is up, the panel takes its place after a delay. Otherwise
            // extension_layout grows from 1 px to the panel's measured height over 250 ms.
            if (isKeyboardShown) showEmojiIfKeyboardShown() else ObjectAnimator().apply {
                setIntValues(1, emojiLayout.measuredHeight)
                addUpdateListener {
                    findViewById<LinearLayout>(R.id.extension_layout).apply {
                        layoutParams.height = it.animatedValue as Int
                        requestLayout()
                    }
                }
                duration = 250
                start()
            }

            // Showing emoji forces text input mode, which leaves voice recording if it was active.
            inputType = 0
            isEmojiShown = true
        }
    }

    private fun hideEmoji() {
        if (isEmojiShown) {
            ObjectAnimator().apply {
                // Shrinks extension_layout to 1 px rather than 0, the same start value showEmoji
                // grows from.
                setIntValues(emojiLayout.measuredHeight, 1)
                addUpdateListener {
                    findViewById<LinearLayout>(R.id.extension_layout).apply {
                        layoutParams.height = it.animatedValue as Int
                        requestLayout()
                    }
                }
                duration = 250
                start()
            }

            isEmojiShown = false
        }
    }

    private fun showEmojiIfKeyboardShown() {
        // Freezing the parent's height stops the layout from jumping while the keyboard closes.
        // After KEYBOARD_DELAY, the parent height is set to -1 (MATCH_PARENT) and the panel takes
        // its full height at once, without animation.
        lockParentSize()
        findViewById<EditText>(R.id.field).hideKeyboard()
        postDelayed({
            unlockParentSize()
            findViewById<LinearLayout>(R.id.extension_layout).height(emojiLayout.measuredHeight)
        }, KEYBOARD_DELAY)
    }

    private fun showKeyboardIfEmojiShown() {
        if (isEmojiShown) {
            (context as? AppCompatActivity)?.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
            postDelayed({
                (context as? AppCompatActivity)?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
                findViewById<LinearLayout>(R.id.extension_layout).height(1)
            }, KEYBOARD_DELAY)

            isEmojiShown = false
        }
    }

    /**
     * Resets burn state, then hides whichever of the keyboard and emoji panel is up.
     */
    fun touchOutside() {
        revert()
        if (isKeyboardShown) findViewById<EditText>(R.id.field).hideKeyboard()
        if (isEmojiShown) hideEmoji()
    }

    private fun revert() {
        // Reports 0 even when burn mode was not active. The clock collapses with id 0, so every
        // label fades before burn mode exits.
        eventChooseBurnTime?.invoke(0)
        if (isBurnClockExpanded) collapseBurnClock(0)
        if (isBurnMode) exitBurn()
    }

    private fun lockParentSize() {
        // Sets the parent's height to its current pixel height, so later layout passes keep it
        // fixed until unlockParentSize.
        val group = parent as ViewGroup
        group.height(group.height)
    }

    /**
     * -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the parent fills its container again.
     */
    private fun unlockParentSize() {
        (parent as ViewGroup).height(-1)
    }

    companion object {
        private const val ANIMATION_DURATION = 250L
        /**
         * Milliseconds to wait after a keyboard hide or show request before the panel height and
         * soft input mode change.
         */
        private const val KEYBOARD_DELAY = 100L
    }
}
