package com.velrito.turnover

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.network.hasSocket
import com.velrito.turnover.network.websocket.WSBodyContent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Robolectric
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Another user (or the same phone on another device): signs up (or logs in) over the stand-in server's HTTP API and talks over its wss socket as a second client. */
class Peer(val phone: String = TestServer.newPhone(), name: String = "友$phone", gender: Int? = null, approve: Boolean = false) {
    private val device = UUID.randomUUID().toString()
    private var token: String? = null
    /** The contents (WSBodyContent) pushed to this user. */
    private val got = CopyOnWriteArrayList<JsonObject>()
    private val ws: WebSocket

    init {
        call("POST", "/sms/login", """{"phoneNumber":"$phone"}""")
        val dev = mapOf("device" to device)
        val r = call("POST", "/login", Gson().toJson(mapOf("user" to phone, "code" to TestServer.server.smsCode(phone), "deviceInfo" to dev))).asJsonObject
        val info = mapOf("name" to name, "innerName" to "里$name", "avatar" to "http://127.0.0.1:1/a.png", "innerAvatar" to "http://127.0.0.1:1/b.png", "students" to listOf<Any>(), "gender" to gender)
        token = (if (r.has("account")) r else call("POST", "/account/new", Gson().toJson(mapOf("user" to phone, "info" to info, "deviceInfo" to dev))).asJsonObject)
            .getAsJsonObject("account")["token"].asString
        if (approve) call("POST", "/admin/approve?target=$phone")
        val pw = get("/cert/key", "".toRequestBody()).body!!.string().toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { load(get("/cert/data").body!!.byteStream(), pw) }
        val ts = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ks.getCertificateChain(ks.aliases().nextElement()).last()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(ts) }.trustManagers[0] as X509TrustManager
        val ssl = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("PKIX").apply { init(ks, pw) }.keyManagers, arrayOf(trust), null) }
        val open = CountDownLatch(1)
        ws = OkHttpClient.Builder().sslSocketFactory(ssl.socketFactory, trust).hostnameVerifier { _, _ -> true }.build()
            .newWebSocket(Request.Builder().url("https://localhost:${TestServer.server.wsPort}/?id=$phone&deviceId=$device").build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown()
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val f = JsonParser.parseString(text).asJsonObject
                    if (f["response"].asJsonObject["type"].asInt == 2) f["data"].asJsonArray.forEach { got.add(JsonParser.parseString(it.asString).asJsonObject) }
                }
            })
        check(open.await(15, TimeUnit.SECONDS)) { "no socket for $phone" }
    }

    companion object {
        private val http = OkHttpClient()
        private fun get(path: String, post: okhttp3.RequestBody? = null) =
            http.newCall(Request.Builder().url("http://127.0.0.1:${TestServer.server.port}$path").apply { post?.let { post(it) } }.build()).execute()

        /** The app's own user, logged in through the app, which is then in the foreground. */
        fun signIn() = TestServer.signIn().also { Robolectric.buildActivity(Activity::class.java).setup() }
    }

    /** Sends [body] to [path]; returns the answer's data, failing unless it succeeded. */
    fun call(method: String, path: String, body: String? = null): JsonElement {
        val req = Request.Builder().url("http://127.0.0.1:${TestServer.server.port}$path")
            .method(method, (body ?: "{}".takeIf { method != "GET" })?.toRequestBody("application/json".toMediaType()))
        token?.let { req.header("token", it) }
        val env = http.newCall(req.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        check(env["success"].asBoolean) { "$method $path: $env" }
        return env["data"] ?: JsonObject()
    }

    /** Sends one content (an app WSBodyContent) to [to] over the socket, as the app's own send does. */
    fun send(content: WSBodyContent<*>, to: String) {
        val prop = """{"id":"${content.id}","type":0,"sender":"$phone","receivers":["$to"],"platform":2}"""
        ws.send("""{"request":{"uri":"/send-message","id":"${content.id}"},"data":{"message":{"prop":$prop,"content":${Gson().toJson(content)}}}}""")
    }

    /** Sends [me] a message of [type] in our 1:1 ([chat] 0) or stranger (3) chat, burning [destroy] s after reading; returns its id. */
    fun text(me: String, text: String, destroy: Int = 0, chat: Int = 0, type: Int = 0, extra: Map<String, Any> = mapOf()) = UUID.randomUUID().toString().also {
        send(WSBodyContent(0, mapOf("id" to it, "version" to "1", "sendTime" to System.currentTimeMillis(), "content" to text, "type" to type,
            "sessionId" to SessionModel.getSessionId(phone, me, chat), "sessionType" to chat, "sender" to phone, "destroy" to destroy) + extra, chat, ""), me)
    }

    /** The packages of [intent] pushed to this user, as their "package" objects. */
    fun packages(intent: Int) = got.filter { it["intent"].asInt == intent }.map { it.getAsJsonObject("package") }

    /** Uploads [bytes] as the app's uploader does (one block, then resolve); returns the download URL. */
    fun upload(bytes: ByteArray, ext: String): String {
        val rid = UUID.randomUUID().toString()
        get("/filesystem/upload", MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("requestId", rid).addFormDataPart("idx", "0")
            .addFormDataPart("file", "f.$ext", bytes.toRequestBody()).build()).close()
        return call("POST", "/filesystem/resolve", """{"blockList":["${rid}_0"],"ext":"$ext"}""").asJsonObject["original"].asJsonObject["downloadUrl"].asString
    }

    /** A 1x1 PNG uploaded to the stand-in server, as its download URL. */
    private val image by lazy { upload(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="), "png") }

    fun post(kind: String, text: String): String =
        call("POST", "/$kind/new", """{"text":"$text","contents":[{"type":1,"image":"$image","width":1,"height":1}]}""").asJsonObject["_id"].asString

    fun befriend(other: String) = call("POST", "/friend/vision-invite", """{"target":"$other"}""")

    /** Makes this peer a friend of the signed-in app user (with the app in front), and waits until the app knows it and its socket is open. */
    fun befriendMe(): Peer {
        call("POST", "/friend/bind", """{"originator":"${accountManager.currentAccount!!.phone}"}""")
        var done = false
        friendManager.getAllFriendsFromService { done = true }
        TestServer.waitFor { done && friendManager.isMyFriend(phone) && hasSocket }
        return this
    }

    fun json(path: String): JsonObject = call("GET", path).asJsonObject

    /** Creates a group ("group-chat") or a hole ("hole") with [members]; returns its id. */
    fun create(kind: String, name: String, vararg members: String): String =
        call("POST", "/$kind/create-group-chat", """{"name":"$name","members":[${members.joinToString { "\"$it\"" }}]}""").asJsonObject["_id"].asString

    fun circle(id: String): JsonObject = call("GET", "/group-chat/search-by-id/$id").asJsonObject
}
