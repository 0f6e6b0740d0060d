/*
 * Hosts a real-time audio or video call screen that follows the shared RTC client's session
 * status. On creation it picks the incoming, audio or video fragment from the client's current
 * status and media type. It then subscribes to status changes, which run on the UI thread and
 * either swap the incoming fragment for a call fragment or forward the status to the call
 * fragments. A one-second timer started on CONNECTED feeds the call duration to the fragments, and
 * an event-bus message closes the screen. A proximity sensor toggles a screen-off wake lock and a
 * phone-state listener reports cellular calls to the manager; onDestroy tears both down.
 */
package com.velrito.turnover.ui.chat

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.WindowManager

import androidx.fragment.app.Fragment

import com.velrito.push.PushAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.rtc.RTCClient
import com.velrito.turnover.manager.rtc.RTCSessionStatus
import com.velrito.turnover.ui.basic.BaseActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RTCChatActivity : BaseActivity(), SensorEventListener {

    // member
    private var client: RTCClient? = null
    /**
     * Subscription of the per-second duration timer; each startTimer replaces it.
     */
    private var disposable: Disposable? = null
    /**
     * Pending one-second delayed finish, disposed in onDestroy so it does not fire after teardown.
     */
    private var disposableStop: Disposable? = null
    /**
     * Tag of the fragment now in the container, empty until the first showFragment;
     * onStatusChanged uses it to tell the incoming stage from the call stage.
     */
    private var fragmentTag = ""

    private var incomingFragment: RTCIncomingFragment? = null
    private var audioFragment: RTCAudioFragment? = null
    private var videoFragment: RTCVideoFragment? = null
    private var sensorMgr: SensorManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var phoneStateListener: PhoneStateListener? = null

    private val vibrator: Vibrator? by lazy {
        getSystemService(VIBRATOR_SERVICE) as? Vibrator
    }

    // override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_rtc_chat)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Speakerphone and ringing start before the session check, so the else branch below has to
        // stop the sound again.
        changeToSpeaker()
        PushAgent.INSTANCE.startSound(this)

        client = rtcManager.client
        // Status callbacks are moved to the UI thread and dropped once the activity is finishing
        // or destroyed, so no fragment transaction is attempted on a closing activity.
        client?.listenSessionStatus = {
            runOnUiThread {
                if (!this.isDestroyed && !this.isFinishing)
                onStatusChanged(it)
            }
        }

        // CALLING opens the outgoing call fragment for mediaType 0 or 1, and any other media type
        // leaves the container empty. INCOMING shows the answer screen. Any other status means
        // there is no call to show, so the ring stops and the activity closes.
        when (client?.sessionStatus) {
            RTCSessionStatus.CALLING -> {
                // media type: 0 = audio, 1 = video
                when (client?.mediaType) {
                    0 -> {
                        audioFragment = RTCAudioFragment.newInstance(client!!).also {
                            showFragment(it, "RTCAudioFragment")
                        }
                    }
                    1 -> {
                        videoFragment = RTCVideoFragment.newInstance(client!!).also {
                            showFragment(it, "RTCVideoFragment")
                        }
                    }
                }
            }
            RTCSessionStatus.INCOMING -> {
                incomingFragment = RTCIncomingFragment.newInstance(client!!).also {
                    showFragment(it, "RTCIncomingFragment")
                }
            }
            else -> {
                PushAgent.INSTANCE.stopSound()
                finish()
            }
        }

        EventBus.getDefault().register(this)
        sensorMgr = this.getSystemService(SENSOR_SERVICE) as? SensorManager
        // This wake lock turns the screen off while something is near the proximity sensor; it is
        // created here and acquired or released only in onSensorChanged.
        wakeLock =
                (this.getSystemService(POWER_SERVICE) as? PowerManager)?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG")
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val listener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                //IDLE=0,来电挂断；RINGING=1，来电；OFFHOOK=2，去电
                L.e("PhoneStateListener", "state $state")

                //收到电话，全部挂断
                if (state==1) {
                    // State 1 is ringing, so an arriving cellular call is handed to the manager.
                    rtcManager.phoneCallIncoming()
                }
            }
        }
        telephonyManager?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        // Kept so onDestroy can unregister this same listener with LISTEN_NONE.
        phoneStateListener = listener
        checkReadCallLogPermission()
    }

    override fun onResume() {
        super.onResume()
        // Proximity readings are taken only while in the foreground; onPause removes the listener.
        sensorMgr?.registerListener(this, sensorMgr?.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        super.onPause()
        sensorMgr?.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        stopTimer()
        disposableStop?.dispose()

        EventBus.getDefault().unregister(this)
        phoneStateListener?.let {
            (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.listen(it, PhoneStateListener.LISTEN_NONE)
        }
        phoneStateListener = null

        // The finish event is posted when there is no client or the call has a nonzero duration; a
        // session whose duration is still 0 ends without it.
        if (client == null || client?.duration != 0L) {
            EventBus.getDefault().post(Event("rtc_chat_finish"))
        }

        // With reference counting off, one release frees the lock however many times
        // onSensorChanged acquired it.
        this.wakeLock?.setReferenceCounted(false)
        this.wakeLock?.release()
        this.wakeLock = null
    }

    /**
     * Left empty so the back key cannot close the call screen.
     */
    override fun onBackPressed() {
    }

    // SensorEventListener
    override fun onSensorChanged(event: SensorEvent?) {
        if (null != wakeLock && event != null) {
            val values = event.values
            val distance = values[0]
            if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
                // A reading equal to the sensor's maximum range means nothing is near, so the lock
                // is released and the screen comes back on. Any smaller distance acquires the
                // lock, if not already held, with a timeout of 10 * 60 * 1000 = 600000 ms, which
                // is ten minutes.
                if (distance == event.sensor.maximumRange) {
                    if (!wakeLock!!.isHeld)
                        return

                    wakeLock!!.setReferenceCounted(false)
                    wakeLock!!.release()
                } else if (!wakeLock!!.isHeld) {
                    wakeLock!!.acquire(10 * 60 * 1000L)
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(e: Event) {
        when(e.action) {
            "event_rtc_finished" -> {
                PushAgent.INSTANCE.stopSound()
                // The ring stops at once, but the activity finishes one second later, so the last
                // status stays on screen for that second.
                disposableStop = Observable.just(0).delay(1, TimeUnit.SECONDS).subscribe {
                    finish()
                }
            }
        }
    }

    private fun checkReadCallLogPermission() {
        // READ_CALL_LOG is requested only on API 28 and above. If it is refused, an alert says it
        // is needed to end the call when a phone call arrives, and its button only closes the
        // alert.
        if (Build.VERSION.SDK_INT >= 28) {
            requestPermissions(
                    arrayOf(Manifest.permission.READ_CALL_LOG)
            ) { granted ->
                if (!granted) {
                    this.alert("请打开读取通话记录权限，确保来电后结束音视频通话", "提示") {
                        positiveButton("确定") {
                        }
                    }.show()
                }
            }
        }
    }

    // method
    private fun showFragment(fragment: Fragment, tag: String) {
        // Asking for the fragment already shown does nothing, so repeated statuses do not rerun
        // the transaction.
        if (fragmentTag == tag)
            return

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.controller, fragment, tag)
            // commitNow applies the replace synchronously, so the new fragment is attached before
            // setSessionStatus is called on it.
            commitNow()
        }

        fragmentTag = tag
    }

    private fun onStatusChanged(status: RTCSessionStatus) {
        // While the answer screen is shown, any status stops the ring, and CONNECTING swaps in the
        // audio or video fragment, reusing one already built. showFragment then changes
        // fragmentTag, so later statuses take the else branch. For example, INCOMING then
        // CONNECTING swaps fragments here, and the next CONNECTED starts the timer below.
        if (fragmentTag == "RTCIncomingFragment") {
            PushAgent.INSTANCE.stopSound()

            when (status) {
                RTCSessionStatus.CONNECTING -> {
                    // media type: 0 = audio, 1 = video
                    when (client?.mediaType) {
                        0 -> {
                            if (audioFragment == null) {
                                audioFragment = RTCAudioFragment.newInstance(client!!)
                            }
                            showFragment(audioFragment!!, "RTCAudioFragment")
                        }
                        1 -> {
                            if (videoFragment == null) {
                                videoFragment = RTCVideoFragment.newInstance(client!!)
                            }
                            showFragment(videoFragment!!, "RTCVideoFragment")
                        }
                    }
                }
                else -> {

                }
            }
            // This is still called after a swap, so the replaced incoming fragment also receives
            // the status.
            incomingFragment?.setSessionStatus(status)
        } else {
            when (status) {
                // CONNECTED starts the duration timer and silences any ring, while DISCONNECTED or
                // CLOSED stop the timer.
                RTCSessionStatus.CONNECTED -> startTimer()
                RTCSessionStatus.DISCONNECTED, RTCSessionStatus.CLOSED -> stopTimer()
                else -> {}
            }

            if (status == RTCSessionStatus.CONNECTED) {
                PushAgent.INSTANCE.stopSound()
            }
            audioFragment?.setSessionStatus(status)
            videoFragment?.setSessionStatus(status)
        }
    }

    private fun startTimer() {
        // interval(0, 1 s) emits 0 at once and then 1, 2, 3, so the shown duration starts at 0 and
        // counts whole seconds since CONNECTED; each value goes to whichever call fragment exists.
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    audioFragment?.setDuration(it.toInt())
                    videoFragment?.setDuration(it.toInt())
                }
    }

    private fun stopTimer() {
        disposable?.dispose()
    }

    //changeToSpeaker
    private fun changeToSpeaker() {
        try {
            // Sets normal audio mode and turns on the speakerphone; any exception, such as a
            // failed cast, is ignored so the call screen still opens.
            val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            if (!audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = true
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Public entry that vibrates for 100 ms.
     */
    fun vibrate() {
        vibrator?.vibrate(100)
    }
}
