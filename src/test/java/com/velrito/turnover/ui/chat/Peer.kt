package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.TestServer
import com.velrito.turnover.common.extension.toJsonTree
import com.velrito.turnover.model.SessionModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The Intent that [launch] starts from a screen, as a user's tap on it would. */
fun launched(launch: (Activity) -> Unit): Intent =
    Robolectric.buildActivity(Activity::class.java).setup().get().let { launch(it); shadowOf(it).nextStartedActivity }

/** Another user: signs up over the stand-in server's HTTP API and talks over its wss socket as a second client. */
class Peer(val phone: String = TestServer.newPhone()) : WebSocket.Listener {
    private val device = UUID.randomUUID().toString()
    private val text = StringBuilder()
    /** The packages (WSBodyContent) pushed to this user. */
    private val got = CopyOnWriteArrayList<JsonObject>()
    private val ws: WebSocket
    val token: String

    init {
        post("/sms/login", """{"phoneNumber":"$phone"}""")
        val dev = """"deviceInfo":{"device":"$device"}"""
        post("/login", """{"user":"$phone","code":"${TestServer.server.smsCode(phone)}",$dev}""")
        token = JsonParser.parseString(post("/account/new", """{"user":"$phone","info":{"name":"友$phone","innerName":"里$phone","avatar":"$base/filesystem/a$phone"},$dev}"""))
            .asJsonObject.getAsJsonObject("data").getAsJsonObject("account")["token"].asString
        val p12 = http.send(HttpRequest.newBuilder(URI("$base/cert/data")).build(), HttpResponse.BodyHandlers.ofByteArray()).body()
        val pw = post("/cert/key", "").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { load(p12.inputStream(), pw) }
        val ts = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ks.getCertificateChain(ks.aliases().nextElement()).last()) }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(ks, pw) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(ts) }.trustManagers, null)
        }
        ws = HttpClient.newBuilder().sslContext(ssl).build().newWebSocketBuilder()
            .buildAsync(URI("wss://localhost:${TestServer.server.wsPort}/?id=$phone&deviceId=$device"), this).join()
    }

    companion object {
        private val base get() = "http://127.0.0.1:${TestServer.server.port}"
        private val http = HttpClient.newHttpClient()

        fun post(path: String, body: String, token: String = ""): String = http.send(
            HttpRequest.newBuilder(URI(base + path)).header("token", token).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()).body()

        /** The app's own user, logged in through the app, which is then in the foreground. */
        fun signIn() = TestServer.signIn().also { Robolectric.buildActivity(Activity::class.java).setup() }
    }

    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) {
            val r = JsonParser.parseString(text.toString()).asJsonObject
            text.setLength(0)
            if (r.getAsJsonObject("response")["type"].asInt == 2)
                r.getAsJsonArray("data").forEach { got.add(JsonParser.parseString(it.asString).asJsonObject) }
        }
        ws.request(1)
        return null
    }

    /** Sends a package of [intent] (a WSBodyContent around [pkg]) to [to], as the app's /send-message does. */
    fun send(to: String, intent: Int, pkg: Any, chatType: Int = 0): String {
        val id = UUID.randomUUID().toString()
        val content = JsonObject().apply {
            addProperty("id", id); addProperty("intent", intent); add("package", pkg.toJsonTree()); addProperty("chatType", chatType)
        }
        val prop = """{"id":"$id","type":0,"sender":"$phone","receivers":["$to"]}"""
        ws.sendText("""{"request":{"uri":"/send-message","id":"$id"},"data":{"prop":$prop,"content":$content}}""", true).join()
        return id
    }

    /** Sends [me] a message of [type] in our 1:1 ([chat] 0) or stranger (3) chat, burning [destroy] s after reading; returns its id. */
    fun text(me: String, text: String, destroy: Int = 0, chat: Int = 0, type: Int = 0, extra: Map<String, Any> = mapOf()) = UUID.randomUUID().toString().also {
        send(me, 0, mapOf("id" to it, "version" to "1", "sendTime" to System.currentTimeMillis(), "content" to text, "type" to type,
            "sessionId" to SessionModel.getSessionId(phone, me, chat), "sessionType" to chat, "sender" to phone, "destroy" to destroy) + extra, chat)
    }

    /** Uploads [bytes] as the app's FileUploader does (one block, then resolve); returns the download URL. */
    fun upload(bytes: ByteArray, ext: String): String {
        val rid = UUID.randomUUID().toString()
        fun part(name: String, v: ByteArray) = "--b0\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"f\"\r\n\r\n".toByteArray() + v + "\r\n".toByteArray()
        http.send(HttpRequest.newBuilder(URI("$base/filesystem/upload")).header("Content-Type", "multipart/form-data; boundary=b0")
            .POST(HttpRequest.BodyPublishers.ofByteArray(part("requestId", rid.toByteArray()) + part("idx", "0".toByteArray()) + part("file", bytes) + "--b0--\r\n".toByteArray())).build(),
            HttpResponse.BodyHandlers.ofString())
        return JsonParser.parseString(post("/filesystem/resolve", """{"blockList":["${rid}_0"],"ext":"$ext"}""")).asJsonObject
            .getAsJsonObject("data").getAsJsonObject("original")["downloadUrl"].asString
    }

    /** The packages of [intent] pushed to this user, as their "package" objects. */
    fun packages(intent: Int) = got.filter { it["intent"].asInt == intent }.map { it.getAsJsonObject("package") }
}
