package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Intent that [launch] starts from a screen, as a user's tap on it would. */
fun launched(launch: (Activity) -> Unit): Intent =
    Robolectric.buildActivity(Activity::class.java).setup().get().let { launch(it); shadowOf(it).nextStartedActivity }
