/*
 * A control bar for an active conference. It inflates a row of icon buttons and routes each click
 * to a callback that stays empty until attach supplies it. attach also seeds each toggle button's
 * selected flag from the ConferenceEngine and fills the online-count label. Until attach runs,
 * clicks change no state, though the camera, mic and speaker buttons still show their toast.
 */
package com.velrito.turnover.ui.conference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.conference.ConferenceEngine

class ConferenceFunctionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * All callbacks start null and are invoked with safe calls. Each Boolean callback returns the
     * state actually in effect, and that value becomes the button's selected flag.
     */
    private var onMinimality: (() -> Unit)? = null
    private var onAddMember: (() -> Unit)? = null
    private var onSwitchCamera: (() -> Boolean)? = null
    private var onMuteCamera: ((Boolean) -> Boolean)? = null
    private var onMuteMic: ((Boolean) -> Boolean)? = null
    private var onHandsFree: ((Boolean) -> Boolean)? = null
    private var onHangup: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.widget_conference_function, this)

        findViewById<ImageView>(R.id.btn_minimality).setOnClickListener {
            it.repeatClickLock(1000L)
            onMinimality?.invoke()
        }

        findViewById<ImageView>(R.id.btn_add_member).setOnClickListener {
            onAddMember?.invoke()
        }
        findViewById<ImageView>(R.id.btn_switch_camera).setOnClickListener {
            // The switch callback takes no argument. Its result replaces the selected flag, which
            // attach seeds from isFrontCamera. Without a callback the current flag is kept.
            it.isSelected = onSwitchCamera?.invoke() ?: it.isSelected
        }
        findViewById<ImageView>(R.id.btn_mute_camera).setOnClickListener {
            // The opposite of the current flag is passed as the requested state, but the
            // callback's return value is what gets stored. For example, unselected passes true; if
            // the callback returns false, the icon stays unselected. The toast reads the flag
            // after that update.
            it.isSelected = onMuteCamera?.invoke(!it.isSelected) ?: it.isSelected
            it.context.toast(if (it.isSelected) "摄像头已开启" else "摄像头已关闭")
        }
        findViewById<ImageView>(R.id.btn_mute_mic).setOnClickListener {
            it.isSelected = onMuteMic?.invoke(!it.isSelected) ?: it.isSelected
            it.context.toast(if (it.isSelected) "麦克风已开启" else "麦克风已关闭")
        }
        findViewById<ImageView>(R.id.btn_hands_free).setOnClickListener {
            it.isSelected = onHandsFree?.invoke(!it.isSelected) ?: it.isSelected
            // The two toast texts here differ in wording, not only in their on/off part.
            it.context.toast(if (it.isSelected) "免提已开启" else "耳放已开启")
        }
        findViewById<ImageView>(R.id.btn_hangup).setOnClickListener {
            onHangup?.invoke()
        }
    }

    fun attach(
        engine: ConferenceEngine,
        onMinimality: () -> Unit,
        onAddMember: () -> Unit,

        onSwitchCamera: () -> Boolean,
        onMuteCamera: (Boolean) -> Boolean,
        onMuteMic: (Boolean) -> Boolean,
        onHandsFree: (Boolean) -> Boolean,

        onHangup: () -> Unit
    ) {
        this.onMinimality = onMinimality
        this.onAddMember = onAddMember
        this.onSwitchCamera = onSwitchCamera
        this.onMuteCamera = onMuteCamera
        this.onMuteMic = onMuteMic
        this.onHandsFree = onHandsFree
        this.onHangup = onHangup

        // Only the host sees the add-member button; for everyone else it is removed from the
        // layout.
        findViewById<ImageView>(R.id.btn_add_member).visibility = if (engine.isHost) View.VISIBLE else View.GONE

        // Seeding the flags from the engine makes the icons match the real state before any click.
        findViewById<ImageView>(R.id.btn_switch_camera).isSelected = engine.isFrontCamera
        findViewById<ImageView>(R.id.btn_mute_camera).isSelected = engine.useCamera
        findViewById<ImageView>(R.id.btn_mute_mic).isSelected = engine.useMic
        findViewById<ImageView>(R.id.btn_hands_free).isSelected = engine.useSpeaker

        // Total includes the host in addition to the invited members
        updateOnlineInfo(engine.onlineUsers.size, engine.conference.members.size + 1)
    }

    /**
     * When everyone is online, the label shows the total. Otherwise it shows how many have not
     * joined, e.g. 3 online of 5 shows 2.
     */
    fun updateOnlineInfo(onlineSize: Int, totalSize: Int) {
        if (totalSize == onlineSize){
            findViewById<TextView>(R.id.online_info).text = "${totalSize}人参会"
        }else{
            findViewById<TextView>(R.id.online_info).text = "${totalSize - onlineSize}人未接入"
        }
    }
}
