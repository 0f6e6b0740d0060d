/*
 * Supplies the client certificate and key. Both are read from Keychain, and a download happens
 * only when either entry is missing. A successful download is saved so later calls reuse it, and
 * reset clears both entries so the next call downloads again.
 */
package com.velrito.turnover.network

import com.velrito.api_tools.SZAPITool
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.Keychain
import com.velrito.turnover.common.util.L

object CertProvider {
    private const val TAG = "CertProvider"
    fun reset() {
        Keychain.remove("CertProvider.certData")
        Keychain.remove("CertProvider.certKey")
    }

    fun cert(): QCert {
        //先尝试从 Keychain 中获取已保存的证书与密钥
        val certData = Keychain.data("CertProvider.certData")
        val certKey = Keychain.string("CertProvider.certKey")
        if (certData != null && certKey != null) {
            return QCert(certData, certKey)
        }

        return downloadCert()
    }

    private tailrec fun downloadCert(): QCert {
        L.i(TAG, "开始下载证书")
        //如果获取不到证书与密钥,就去请求.
        val certData = SZAPITool.certData()
        val certKey = SZAPITool.certKey(CertKeyRequest().toJson())

        // A download counts only when both parts arrived and the data is over 100 bytes. Otherwise
        // it sleeps one second and retries, so the caller's thread blocks until it succeeds.
        if ((certData != null && certKey != null) && certData.size > 100) {
            //证书与密钥保存到 Keychain
            Keychain.set("CertProvider.certData", certData)
            Keychain.set("CertProvider.certKey", certKey)
            return QCert(certData, certKey)
        } else {
            //如果未下载成功，等待 1 秒后递归重试,直到 下载成功为止
            Thread.sleep(1000)
            return downloadCert()
        }
    }
}
