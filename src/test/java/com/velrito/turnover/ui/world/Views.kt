package com.velrito.turnover.ui.world

import com.velrito.turnover.TestServer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The texts that [this] view and its children show. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> listOf()
}

/** Starts the Activity that the app started last, as the system would. */
fun <T : Activity> startNext(): T {
    var i: Intent? = null
    TestServer.waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { i = it } != null }
    return TestServer.start(i!!)
}

/** The view under [this] that shows [text]. */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** The parts of [this] view's text that are drawn as images (emoji). */
fun View.imagesShown(): List<String> = ((this as TextView).text as Spanned).let { t ->
    t.getSpans(0, t.length, ImageSpan::class.java).map { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) }
}

/** How many rows [this] list lays out on screen after its next frames, each at its own height (less than the list's). */
fun RecyclerView.rowsShown(): Int {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return (0 until childCount).count { getChildAt(it).height in 1 until height }
}

/** An Activity to start screens from, as the app's screens do. */
fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** A finger's touch at the middle of [this] view where it lies on screen, held [hold] ms, after the running animations end. */
fun View.tap(hold: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper()).apply { idleFor(Duration.ofMillis(300)) }
    val at = IntArray(2).also { getLocationInWindow(it) }
    val (x, y) = at[0] + width / 2f to at[1] + height / 2f
    rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    looper.idleFor(Duration.ofMillis(hold))
    rootView.dispatchTouchEvent(MotionEvent.obtain(0, hold, MotionEvent.ACTION_UP, x, y, 0))
    looper.idle()
}
