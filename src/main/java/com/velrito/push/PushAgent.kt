package com.velrito.push

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.velrito.push.util.RomChecker
import java.util.UUID

/**
 * Process-wide push entry: picks the platform by ROM and holds this device's push token. The
 * vendor push services are not here; a random id kept for this install stands in for their token.
 */
class PushAgent private constructor() {
    companion object {
        val INSTANCE: PushAgent = Singleton.value
    }

    private object Singleton {
        val value = PushAgent()
    }

    var platform = PushPlatform.ANDROID
        private set
    var token = ""
        private set
    private var ringtone: Ringtone? = null

    /**
     * The callback runs on the main thread once the token is known, as a vendor service reports it
     * later.
     */
    fun init(context: Context, callback: () -> Unit) {
        platform = PushPlatform.of(RomChecker().rom)
        val prefs = context.getSharedPreferences("PushAgent", Context.MODE_PRIVATE)
        token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
        Handler(Looper.getMainLooper()).post { callback() }
    }

    /**
     * Rings with the default ringtone until stopSound, for an incoming call or conference.
     */
    fun startSound(context: Context) {
        stopSound()
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
            if (Build.VERSION.SDK_INT >= 28) isLooping = true
            play()
        }
    }

    fun stopSound() {
        ringtone?.stop()
        ringtone = null
    }
}
