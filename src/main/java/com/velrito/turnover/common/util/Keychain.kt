/*
 * Stores and reads byte or string values under caller-chosen keys, encrypted by a single KS
 * instance, in that instance's preferences. Every exception is turned into false or null, so a
 * caller cannot distinguish a missing key from a failed decryption.
 */
package com.velrito.turnover.common.util

import com.velrito.turnover.common.extension.appContext

object Keychain {

    /**
     * The KS instance is created the first time the object is used, and it generates keys if the
     * keystore alias is absent.
     */
    private val ks = KS(appContext)

    fun set(key: String, value: ByteArray): Boolean {
        return try {
            val encryptedValue = ks.encrypt(value)
            ks.sp.edit().putString(key, encryptedValue).apply()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Strings are encoded as UTF-8, which matches the decoding in string().
     */
    fun set(key: String, value: String): Boolean {
        return try {
            val encryptedValue = ks.encrypt(value.toByteArray())
            ks.sp.edit().putString(key, encryptedValue).apply()
            true
        } catch (_: Exception) {
            false
        }
    }

    fun data(key: String): ByteArray? {
        return try {
            val encryptedValue = ks.sp.getString(key, null) ?: KS.EMPTY
            val decryptedValue = ks.decrypt(encryptedValue)
            decryptedValue
        } catch (_: Exception) {
            null
        }
    }

    fun string(key: String): String? {
        return try {
            val encryptedValue = ks.sp.getString(key, null) ?: KS.EMPTY
            val decryptedValue = ks.decrypt(encryptedValue)
            String(decryptedValue)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only the entry is removed; the keystore keys and the wrapped AES material remain.
     */
    fun remove(key: String) {
        ks.sp.edit().remove(key).apply()
    }

}
