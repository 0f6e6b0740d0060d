/*
 * Pairs optional JSSE key manager and trust manager arrays in one value.
 */
package com.velrito.turnover.network

import javax.net.ssl.KeyManager
import javax.net.ssl.TrustManager

class SSLCert(val km: Array<KeyManager>?, val tm: Array<TrustManager>?)
