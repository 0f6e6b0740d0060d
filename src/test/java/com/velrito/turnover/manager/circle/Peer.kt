package com.velrito.turnover.manager.circle

import android.app.Activity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.TestServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** Another user: registered and driven through the stand-in server's HTTP API with its own token. */
class Peer(val phone: String = TestServer.newPhone()) {
    private var token: String? = null

    init {
        call("POST", "/sms/login", """{"phoneNumber":"$phone"}""")
        call("POST", "/login", """{"user":"$phone","code":"${TestServer.server.smsCode(phone)}"}""")
        token = call("POST", "/account/new", """{"user":"$phone","info":{"name":"P$phone","avatar":"http://127.0.0.1/a.png"}}""")
            .asJsonObject["account"].asJsonObject["token"].asString
    }

    /** The answer's data; fails on an error status. */
    fun call(method: String, path: String, body: String? = null): JsonElement {
        val c = URL("http://127.0.0.1:${TestServer.server.port}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("token", it) }
        if (body != null) c.apply { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        val env = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        check(env["success"].asBoolean) { "$path: ${env["message"]}" }
        return env["data"]
    }

    /** Creates a group ("group-chat") or a hole ("hole") with [members]; returns its id. */
    fun create(kind: String, name: String, vararg members: String): String =
        call("POST", "/$kind/create-group-chat", """{"name":"$name","members":[${members.joinToString { "\"$it\"" }}]}""")
            .asJsonObject["_id"].asString

    fun circle(id: String): JsonObject = call("GET", "/group-chat/search-by-id/$id").asJsonObject
}

/** Moves the default time zone so that it is now 23:xx there, inside the lights-off window (18:00-06:00). */
fun atNight() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((59 - ZonedDateTime.now(ZoneOffset.UTC).hour) % 24 - 12)))

/** Runs [launch] from a plain activity, as the screens that call it do, and starts the Activity it asks for. */
fun <T : Activity> launched(launch: (Activity) -> Unit): T {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    launch(host)
    return TestServer.start(shadowOf(host).nextStartedActivity)
}
