/*
 * Context-level helpers shared across the app: accessors for the application instance, foreground
 * flag and screen size, density-based unit conversion, metadata and version lookups, storage
 * directory selection that prefers external storage when mounted, a class-authentication gate, and
 * sensor, soft-input and navigation-bar utilities. Most helpers stand alone, and the storage
 * helpers check the external storage state on every call, so the chosen root can differ between
 * calls. The proximity pair shares state: registerProximityListener returns the listener it
 * registered, and that same object must later be passed to unregisterProximityListener.
 */
package com.velrito.turnover.common.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Toast
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.login.RegisterClassActivity
import java.io.File

val appContext: TurnoverApplication
    /**
     * Inline getter with no backing field: every access reads the static instance held by
     * TurnoverApplication.
     */
    inline get() = TurnoverApplication.appContext

val isAppForeground: Boolean
    inline get() = appContext.lifecycle.foreground

/**
 * 获取屏幕宽度
 */
val screenWidth: Int
    /**
     * Uses system resources rather than an activity's, so the value comes from the device display
     * metrics, not a window's configuration; screenHeight works the same way.
     */
    inline get() = Resources.getSystem().displayMetrics.widthPixels

/**
 * 获取屏幕高度
 */
val screenHeight: Int
    inline get() = Resources.getSystem().displayMetrics.heightPixels

val Context.appVersionName: String
    get() {
        // Any exception from the package lookup yields the fixed fallback string instead of
        // propagating.
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "1.0.0"
        }
    }

val Context.statusBarHeight: Int
    get() {
        // A zero id means the platform has no such dimension, so 0 is returned instead of calling
        // getDimensionPixelSize with an invalid id.
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }

val Context.navigationBarHeight: Int
    get() {
        val resId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Same lookup as statusBarHeight, but getDimensionPixelOffset truncates the size instead
        // of rounding it.
        return if (resId > 0) resources.getDimensionPixelOffset(resId) else 0
    }

/**
 * 判断界面是否已经不可用
 */
val Context.isUnavailable: Boolean
    get() {
        // Non-activity contexts, such as the application, are never reported as unavailable.
        return this is Activity && (this.isDestroyed || this.isFinishing)
    }

/**
 * 将dp单位转换为整数值
 *
 * @param value dp值
 */
fun Context.dip(value: Int): Int {
    // Truncates toward zero: 3 dp at density 2.75 gives 8.25, returned as 8.
    return (value * resources.displayMetrics.density).toInt()
}

fun Context.dip(value: Float): Float {
    return value * resources.displayMetrics.density
}

/**
 * 将sp单位转换为整数值
 *
 * @param value sp值
 */
fun Context.sp(value: Int): Int {
    // scaledDensity includes the user's font scale: 14 sp at scaledDensity 3.3 gives 46.2,
    // returned as 46.
    return (value * resources.displayMetrics.scaledDensity).toInt()
}

fun Context.sp(value: Float): Float {
    return value * resources.displayMetrics.scaledDensity
}

/**
 * 显示吐司
 *
 * @param text 吐司内容
 * @param duration 吐司时长，[Toast.LENGTH_SHORT]或[Toast.LENGTH_LONG]
 */
fun Context.toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, duration).show()
}

/**
 * Returns null when the key is absent or the lookup throws; a missing metaData bundle also ends up
 * in the catch, where the exception is printed and swallowed.
 */
fun Context.getMetaData(key: String): String? {
    var value: String? = null
    try {
        val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val bb = ai.metaData
        value = bb.getString(key)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return value
}

fun Context.getDbDir(): File {
    // getDir creates the private directory if needed, and the platform prefixes the name, giving
    // app_db.
    return getDir("db", Context.MODE_PRIVATE)
}

/**
 * Only builds the path and does not create the directory, unlike getTempDir, so callers must
 * create it before writing.
 */
fun Context.getAccountDir(id: String): File {
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        return File(getExternalFilesDir(null), id)
    } else {
        return File(filesDir, id)
    }
}

fun Context.getTempDir(): File {
    val tempFile = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        File(getExternalFilesDir(null), "Temp")
    } else {
        File(filesDir, "Temp")
    }
    // Created on first use so callers can write into it directly.
    if (!tempFile.exists()) {
        tempFile.mkdirs()
    }
    return tempFile
}

fun Context.getCommonDir(): File {
    return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        // When storage is mounted, this uses the shared external storage root rather than the
        // app-specific directory used by the other helpers.
        File(Environment.getExternalStorageDirectory(), "turnover")
    } else {
        File(filesDir, "turnover")
    }
}

/**
 * Returns true at once when the account is authenticated; otherwise it shows a dialog whose
 * confirm button opens RegisterClassActivity and returns false without waiting for the user.
 */
fun Context.checkAuth(hint: String = "您还没有通过班级认证"): Boolean {
    if (!accountManager.hasAuth) {
        CustomDialog(this)
            .setTitle("资料认证")
            .setMessage("审核菌未探索到你的信息哦，快去认证吧～")
            .setConfirmListener("去认证") {
                startActivity(Intent(this, RegisterClassActivity::class.java))
            }.show()
        return false
    }
    return true
}

fun Activity.setSoftInputMode(softInputMode: Int) {
    val attrs = window.attributes
    // Writes the attributes back only on a change, since assigning window.attributes triggers a
    // window update.
    if (attrs.softInputMode != softInputMode) {
        attrs.softInputMode = softInputMode
        window.attributes = attrs
    }
}

fun Context.unregisterProximityListener(listener: SensorEventListener) {
    // The safe cast makes this a no-op when the sensor service is unavailable.
    val sensorManager = (getSystemService(Context.SENSOR_SERVICE)) as? SensorManager
    sensorManager?.let { manager ->
        manager.unregisterListener(listener)
    }
}

fun Context.registerProximityListener(
        onNear: () -> Unit, onFarAway: () -> Unit
): SensorEventListener? {
    val sensorManager = (getSystemService(Context.SENSOR_SERVICE)) as? SensorManager
    sensorManager?.let { manager ->
        val sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        val listener = object : SensorEventListener {
            // Starts as far, so a first far reading fires nothing and each callback fires only on
            // a state transition.
            var isNear = false

            // 距离小于传感器最大量程视为靠近，只在状态变化时回调
            override fun onSensorChanged(event: SensorEvent?) {
                event?.apply {
                    if (values.isNotEmpty()) {
                        val distance = values[0]
                        // Example: with a maximum range of 5.0, a reading of 0.0 counts as near
                        // and 5.0 counts as far.
                        if (distance < this.sensor.maximumRange) {
                            if (!isNear) {
                                isNear = true
                                onNear()
                            }
                        } else {
                            if (isNear) {
                                isNear = false
                                onFarAway()
                            }
                        }
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

            }

        }
        // SENSOR_DELAY_UI sets the delivery rate; the returned listener is the handle to pass to
        // unregisterProximityListener.
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        return listener
    }
    // Null means there was no sensor service, so nothing was registered.
    return null
}

fun Context.isNavigationBarShow(): Boolean {
    if (Build.VERSION.SDK_INT >= 17) {
        val windowManager =
            getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val realDisplayMetrics = Point()
        display.getRealSize(realDisplayMetrics)
        val displayMetrics = Point()
        display.getSize(displayMetrics)
        // Any width or height difference between the real display and the usable display counts as a
        // visible navigation bar.
        return realDisplayMetrics.y != displayMetrics.y || realDisplayMetrics.x != displayMetrics.x
    } else {
        // Before API 17, a navigation bar is assumed exactly when the device has neither a
        // permanent menu key nor a hardware back key.
        val menu = ViewConfiguration.get(this).hasPermanentMenuKey()
        val back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
        return !(menu || back)
    }
}

fun Context.sendSMS(number: String, text: String = ""): Boolean {
    return try {
        // Opens a messaging app with the number prefilled through the sms: scheme and the body in
        // the sms_body extra; nothing is sent by this call.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:$number"))
        intent.putExtra("sms_body", text)
        startActivity(intent)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

/**
 * Same lookup as appVersionName, with its own fallback string.
 */
fun Context.getVersionName(): String {
    return try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        "1.1.0"
    }
}
