package com.velrito.turnover

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.turnover.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start (not a test): creates the app as Android does and launches its launcher Activity under
 * Robolectric, against the stand-in server named by -Dturnover.server. Each screen that comes up is
 * written to target/screens/ and its visible texts are printed. Run by start.sh.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private var shots = 0

    @Test
    fun start() {
        // Frames follow the clock that idle() moves, as on a device, so animations (a vision's
        // barrage) are seen in flight and never keep the looper busy.
        ShadowChoreographer.setPaused(true)
        val app = TurnoverApplication.appContext
        // The user grants what the system asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        repeat(4) {
            idle()
            show(activity)
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                // The user agrees to the policy.
                find(dialog.window!!.decorView) { it is TextView && it.text.toString() == "同意" }?.performClick()
                idle()
            }
            val next: Intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: return
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }

    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

    private fun show(activity: Activity) {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val views = listOfNotNull(activity.window.decorView, dialog?.window?.decorView)
        val name = "%02d-%s".format(++shots, activity.javaClass.simpleName)
        println("== screen $name")
        views.forEach { root ->
            texts(root).forEach { println("   $it") }
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/screens").mkdirs()
            File("target/screens/$name${if (root === views[0]) "" else "-dialog"}.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull((v.text ?: v.hint)?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    private fun find(v: View, match: (View) -> Boolean): View? =
        if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }
}
