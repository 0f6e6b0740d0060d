/*
 * Supplies the SSLContext for the socket. loadCert starts at most one background load at a time.
 * The thread builds key and trust managers from CertProvider's data, stores them, and on success
 * calls securityChanged; on failure it logs, resets the provider and leaves cert null.
 * securityForSocket returns the platform default context and triggers a load until a cert exists,
 * and after that returns a fresh TLS context built from the stored managers on each call. reset
 * drops the cached cert and reloads, unless a load is already running.
 */
package com.velrito.turnover.network

import com.velrito.turnover.common.util.L
import java.io.ByteArrayInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * SSL for the socket: the client key and certificate from CertProvider's PKCS#12, trusting only
 * the CA that ends its chain. Loading runs in the background; securityChanged fires when it is done.
 */
class SecurityPolicy {
    private object Singleton {
        val value = SecurityPolicy()
    }

    companion object {
        val INSTANCE: SecurityPolicy = Singleton.value
        private const val TAG = "SecurityPolicy"
    }

    var securityChanged: (() -> Unit)? = null

    @Volatile
    private var cert: SSLCert? = null
    private var loading = false

    fun loadCert() {
        synchronized(this) {
            // Both flags are checked under one lock, so concurrent callers start only one thread;
            // a cached cert makes the call a no-op.
            if (loading || cert != null) return
            loading = true
        }
        thread(isDaemon = true, name = TAG) {
            val loaded = try {
                build(CertProvider.cert())
            } catch (e: Exception) {
                L.e(TAG, e.localizedMessage ?: "UNKNOWN EXCEPTION")
                CertProvider.reset()
                null
            }
            synchronized(this) {
                cert = loaded
                loading = false
            }
            // Runs on the background thread after the lock is released, and only when the load
            // succeeded.
            if (loaded != null) securityChanged?.invoke()
        }
    }

    fun securityForSocket(): SSLContext {
        val cert = cert ?: return SSLContext.getDefault().also { loadCert() }
        return SSLContext.getInstance("TLS").apply { init(cert.km, cert.tm, null) }
    }

    fun reset() {
        synchronized(this) {
            if (loading) return
            cert = null
        }
        CertProvider.reset()
        loadCert()
    }

    private fun build(qCert: QCert): SSLCert {
        val password = qCert.key!!.toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { load(ByteArrayInputStream(qCert.data), password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // The first alias that holds a private key. If there is none, first throws, and the
        // loading thread treats that as a failed load.
        val alias = store.aliases().toList().first { store.isKeyEntry(it) }
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // Only the last certificate of that key's chain becomes a trust anchor, stored under
            // the "ca" entry.
            setCertificateEntry("ca", store.getCertificateChain(alias).last())
        }
        val trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        return SSLCert(keys.keyManagers, trusts.trustManagers)
    }
}
