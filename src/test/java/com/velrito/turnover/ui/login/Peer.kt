package com.velrito.turnover.ui.login

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.TestServer
import java.net.HttpURLConnection
import java.net.URL

/** Another user (or the same phone on another device), who speaks to the stand-in server through its own HTTP API. */
class Peer(val phone: String = TestServer.newPhone(), gender: Int = 1) {
    private var token: String? = null

    init {
        call("POST", "/sms/login", """{"phoneNumber":"$phone"}""")
        val r = call("POST", "/login", """{"user":"$phone","code":"${TestServer.server.smsCode(phone)}","deviceInfo":{"device":"peer-$phone"}}""")
        token = (if (r.asJsonObject.has("account")) r else call("POST", "/account/new", """{"user":"$phone","info":{"name":"对方$phone","innerName":"里对方","gender":$gender}}""")).asJsonObject["account"].asJsonObject["token"].asString
    }

    fun call(method: String, path: String, body: String? = null): JsonElement {
        val c = URL("http://127.0.0.1:${TestServer.server.port}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("token", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val env = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        check(env["success"].asBoolean) { "$path: ${env["message"]}" }
        return env["data"] ?: JsonObject()
    }
}
