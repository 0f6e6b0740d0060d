package com.velrito.turnover.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.TestServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** Another user: a second client that speaks the stand-in server's HTTP API and WebSocket. */
class Peer(val phone: String = TestServer.newPhone()) {
    private val http = OkHttpClient()
    private val base = "http://127.0.0.1:${TestServer.server.port}"
    private val device = UUID.randomUUID().toString()
    private var token: String? = null
    private var ws: WebSocket? = null
    /** Contents (WSBodyContent JSON) pushed to this user. */
    val received = CopyOnWriteArrayList<JsonObject>()

    fun call(method: String, path: String, body: Any? = null): JsonObject {
        val rb = if (method == "GET") null else Gson().toJson(body ?: emptyMap<String, String>()).toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(base + path).method(method, rb).apply { token?.let { header("token", it) } }.build()
        return JsonParser.parseString(http.newCall(req).execute().body!!.string()).asJsonObject
    }

    /** Registers (or logs in) this user and opens its socket. */
    fun signIn(name: String = "对方$phone"): Peer {
        val dev = mapOf("device" to device)
        call("POST", "/sms/login", mapOf("phoneNumber" to phone))
        var r = call("POST", "/login", mapOf("user" to phone, "code" to TestServer.server.smsCode(phone), "deviceInfo" to dev))
        if (!r["data"].asJsonObject.has("account"))
            r = call("POST", "/account/new", mapOf("user" to phone, "info" to mapOf("name" to name), "deviceInfo" to dev))
        token = r["data"].asJsonObject["account"].asJsonObject["token"].asString
        connect(http.newCall(Request.Builder().url("$base/cert/key").post("".toRequestBody()).build()).execute().body!!.string())
        return this
    }

    private fun connect(keyPassword: String) {
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<X509Certificate>, a: String) {}
            override fun checkServerTrusted(c: Array<X509Certificate>, a: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val ks = KeyStore.getInstance("PKCS12").apply {
            load(http.newCall(Request.Builder().url("$base/cert/data").build()).execute().body!!.byteStream(), keyPassword.toCharArray())
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, keyPassword.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf(trust), null) }
        val client = OkHttpClient.Builder().sslSocketFactory(ssl.socketFactory, trust).hostnameVerifier { _, _ -> true }.build()
        ws = client.newWebSocket(Request.Builder().url("https://localhost:${TestServer.server.wsPort}/?id=$phone&deviceId=$device").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val f = JsonParser.parseString(text).asJsonObject
                if (f["response"].asJsonObject["type"].asInt == 2) f["data"].asJsonArray.forEach { received.add(JsonParser.parseString(it.asString).asJsonObject) }
            }
        })
    }

    /** Uploads a file as the app's uploader does; returns its download URL. */
    fun upload(bytes: ByteArray, ext: String): String {
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("requestId", device).addFormDataPart("idx", "0")
            .addFormDataPart("file", "f.$ext", bytes.toRequestBody()).build()
        http.newCall(Request.Builder().url("$base/filesystem/upload").post(form).build()).execute().close()
        return call("POST", "/filesystem/resolve", mapOf("blockList" to listOf("${device}_0"), "ext" to ext))["data"].asJsonObject["original"].asJsonObject["downloadUrl"].asString
    }

    /** Sends one content (an app WSBodyContent) to [to] over the socket, as the app's own send does. */
    fun send(content: Any, vararg to: String) {
        val c = JsonParser.parseString(Gson().toJson(content)).asJsonObject
        val prop = mapOf("id" to c["id"].asString, "type" to 0, "sender" to phone, "receivers" to to.toList(), "platform" to 2)
        ws!!.send(Gson().toJson(mapOf("request" to mapOf("uri" to "/send-message", "id" to c["id"].asString), "data" to mapOf("message" to mapOf("prop" to prop, "content" to c)))))
    }
}

/** Makes this peer a friend of the signed-in app user (with the app in front), and waits until the app knows it and its socket is open. */
fun Peer.befriendMe(): Peer {
    call("POST", "/friend/bind", mapOf("originator" to com.velrito.turnover.manager.account.accountManager.currentAccount!!.phone))
    var done = false
    com.velrito.turnover.manager.account.friendManager.getAllFriendsFromService { done = true }
    TestServer.waitFor { done && com.velrito.turnover.manager.account.friendManager.isMyFriend(phone) && com.velrito.turnover.network.hasSocket }
    return this
}

/** The packages of the contents with [intent] that this peer received. */
fun Peer.packages(intent: Int) = received.filter { it["intent"].asInt == intent }.map { it["package"].asJsonObject }
