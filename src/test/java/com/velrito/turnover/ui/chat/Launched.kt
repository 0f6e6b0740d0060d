package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import com.velrito.turnover.ui.world.host
import org.robolectric.Shadows.shadowOf

/** The Intent that [launch] starts from a screen, as a user's tap on it would. */
fun launched(launch: (Activity) -> Unit): Intent =
    host().let { launch(it); shadowOf(it).nextStartedActivity }
