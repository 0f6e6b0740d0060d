/*
 * Gives subclasses three shared services: a loading dialog that cannot be cancelled, runtime
 * permission checks and requests through RxPermissions, and helpers that set system bar flags on
 * the window's decor view. The dialog is built on first use. onDestroy dismisses the dialog if it
 * is still showing and disposes the latest permission subscription. fullscreen replaces every
 * decor view flag, while hideNavigation adds its flags to the ones already set, so fullscreen
 * should be called first.
 */
package com.velrito.turnover.ui.basic

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.velrito.turnover.R
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity() {
    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog, so each
     * showLoading needs a matching dismissLoading.
     */
    private val loadingBar: AlertDialog by lazy {
        AlertDialog.Builder(this, R.style.LoadingDialog)
            .setView(R.layout.dialog_loading_bar)
            .setCancelable(false)
            .create()
    }

    /**
     * Holds only the subscription from the latest requestPermissions call; an earlier one is
     * overwritten.
     */
    private var permissionDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        if (loadingBar.isShowing) {
            loadingBar.dismiss()
        }
        super.onDestroy()
        permissionDisposable?.dispose()
    }

    protected fun hasPermission(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * RxPermissions.request emits one combined Boolean, so the callback gets true only when every
     * listed permission is granted.
     */
    fun requestPermissions(permissions: Array<String>, callback: (success: Boolean) -> Unit) {
        val rxPermissions = RxPermissions(this)
        permissionDisposable = rxPermissions
            .request(*permissions)
            .subscribe { granted ->
                callback(granted)
            }
    }

    fun fullscreen(lightStatusBar: Boolean) {
        // For example, true adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the status bar icons draw
        // dark; false leaves them light.
        val uiOptions = if (lightStatusBar) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.decorView.systemUiVisibility = uiOptions
    }

    protected fun hideNavigation() {
        window.decorView.run {
            // Adds the hide and sticky immersive flags to the flags already set, so after a swipe
            // the bars show briefly and then hide again.
            systemUiVisibility = systemUiVisibility or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    protected fun translucentNavigation() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.navigationBarColor = Color.TRANSPARENT
    }

    fun showLoading() {
        loadingBar.show()
    }

    fun dismissLoading() {
        loadingBar.dismiss()
    }
}
