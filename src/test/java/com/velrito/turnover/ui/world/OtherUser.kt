package com.velrito.turnover.ui.world

import com.google.gson.Gson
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
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import com.velrito.turnover.network.websocket.WSBodyContent
import java.security.KeyStore
import java.util.Base64
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** Another user: a second client that signs up and calls the stand-in server's HTTP API with its own token. */
class OtherUser(val phone: String = TestServer.newPhone(), name: String = "他$phone") {
    private var token: String? = null
    private var device = ""
    private val ws by lazy { socket() }

    init {
        call("POST", "/sms/login", """{"phoneNumber":"$phone"}""")
        call("POST", "/login", """{"user":"$phone","code":"${TestServer.server.smsCode(phone)}"}""")
        val r = call("POST", "/account/new", """{"user":"$phone","info":{"name":"$name","innerName":"里$name","avatar":"http://127.0.0.1:1/a.png","innerAvatar":"http://127.0.0.1:1/b.png","students":[]}}""").asJsonObject
        token = r["account"].asJsonObject["token"].asString
        device = r["deviceId"].asString
        call("POST", "/admin/approve?target=$phone")
    }

    private fun socket(): WebSocket {
        val http = OkHttpClient()
        fun get(path: String, post: Boolean = false) = http.newCall(Request.Builder().url("http://127.0.0.1:${TestServer.server.port}$path")
            .apply { if (post) post("".toRequestBody()) }.build()).execute().body!!
        val pw = get("/cert/key", true).string().toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { load(get("/cert/data").byteStream(), pw) }
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<X509Certificate>, a: String) {}
            override fun checkServerTrusted(c: Array<X509Certificate>, a: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("PKIX").apply { init(ks, pw) }.keyManagers, arrayOf(trust), null) }
        return OkHttpClient.Builder().sslSocketFactory(ssl.socketFactory, trust).hostnameVerifier { _, _ -> true }.build()
            .newWebSocket(Request.Builder().url("https://localhost:${TestServer.server.wsPort}/?id=$phone&deviceId=$device").build(), object : WebSocketListener() {})
    }

    /** Sends [content] (an app WSBodyContent) to [to] over this user's socket, as the app's send-message does. */
    fun send(content: WSBodyContent<*>, to: String) {
        val prop = """{"id":"${content.id}","type":0,"sender":"$phone","receivers":["$to"],"platform":2}"""
        ws.send("""{"request":{"uri":"/send-message","id":"${content.id}"},"data":{"message":{"prop":$prop,"content":${Gson().toJson(content)}}}}""")
    }

    /** Sends [body] to [path]; returns the answer's data, failing unless it succeeded. */
    fun call(method: String, path: String, body: String? = null): JsonElement {
        val req = Request.Builder().url("http://127.0.0.1:${TestServer.server.port}$path")
            .method(method, (body ?: "{}".takeIf { method != "GET" })?.toRequestBody("application/json".toMediaType()))
        token?.let { req.header("token", it) }
        val env = OkHttpClient().newCall(req.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        check(env["success"].asBoolean) { "$method $path: $env" }
        return env["data"]
    }

    /** A 1x1 PNG uploaded to the stand-in server, as its download URL. */
    private val image by lazy {
        val rid = "r$phone"
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${TestServer.server.port}/filesystem/upload").post(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("requestId", rid).addFormDataPart("idx", "0").addFormDataPart("file", "p.png", png.toRequestBody()).build()).build()).execute().close()
        call("POST", "/filesystem/resolve", """{"blockList":["${rid}_0"],"ext":"png"}""").asJsonObject["original"].asJsonObject["downloadUrl"].asString
    }

    fun post(kind: String, text: String): String =
        call("POST", "/$kind/new", """{"text":"$text","contents":[{"type":1,"image":"$image","width":1,"height":1}]}""").asJsonObject["_id"].asString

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
