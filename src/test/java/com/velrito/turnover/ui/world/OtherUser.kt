package com.velrito.turnover.ui.world

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.TestServer
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Another user: a second client that signs up and calls the stand-in server's HTTP API with its own token. */
class OtherUser(val phone: String = TestServer.newPhone(), name: String = "他$phone") {
    private var token: String? = null

    init {
        call("POST", "/sms/login", """{"phoneNumber":"$phone"}""")
        call("POST", "/login", """{"user":"$phone","code":"${TestServer.server.smsCode(phone)}"}""")
        token = call("POST", "/account/new", """{"user":"$phone","info":{"name":"$name","innerName":"里$name","avatar":"http://127.0.0.1:1/a.png","innerAvatar":"http://127.0.0.1:1/b.png"}}""")
            .asJsonObject["account"].asJsonObject["token"].asString
    }

    /** Sends [body] to [path]; returns the answer's data, failing unless it succeeded. */
    fun call(method: String, path: String, body: String? = null): JsonElement {
        val req = Request.Builder().url("http://127.0.0.1:${TestServer.server.port}$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        token?.let { req.header("token", it) }
        val env = OkHttpClient().newCall(req.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        check(env["success"].asBoolean) { "$method $path: $env" }
        return env["data"]
    }

    fun post(kind: String, text: String): String =
        call("POST", "/$kind/new", """{"text":"$text","contents":[{"type":1,"image":"http://127.0.0.1:1/p.png","width":8,"height":8}]}""").asJsonObject["_id"].asString

    fun befriend(other: String) = call("POST", "/friend/vision-invite", """{"target":"$other"}""")

    fun json(path: String): JsonObject = call("GET", path).asJsonObject
}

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

/** An Activity to start screens from, as the app's screens do. */
fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
