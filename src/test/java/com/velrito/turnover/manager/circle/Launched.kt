package com.velrito.turnover.manager.circle

import android.app.Activity
import com.velrito.turnover.TestServer
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** Moves the default time zone so that it is now 23:xx there, inside the lights-off window (18:00-06:00). */
fun atNight() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((59 - ZonedDateTime.now(ZoneOffset.UTC).hour) % 24 - 12)))

/** Runs [launch] from a plain activity, as the screens that call it do, and starts the Activity it asks for. */
fun <T : Activity> launched(launch: (Activity) -> Unit): T = TestServer.start(com.velrito.turnover.ui.chat.launched(launch))
