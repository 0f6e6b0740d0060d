/*
 * An RSA key pair in the Android Keystore wraps a random AES-128 key and a legacy IV, and both
 * wrapped values are stored in the "ks" preferences. The constructor creates the pair and the AES
 * material only when the keystore alias is absent. encrypt and decrypt unwrap the AES key on every
 * call and use AES/GCM. decrypt first tries the stored shared IV and then falls back to an IV
 * prefixed to the value.
 */
package com.velrito.turnover.common.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProperties.PURPOSE_DECRYPT
import android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Calendar
import java.util.Calendar.getInstance
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

// 1. 生成RSA密钥对, 随机生成AES密钥和IV, 用RSA公钥加密后保存.
// 2. 加密: 每次随机生成IV, 读AES密钥, 使用AES/GCM加密数据, IV放在密文前.
// 3. 解密: 读AES密钥, 先用保存的IV(旧数据), 不通过时用密文前的IV, 使用AES/GCM解密数据.

class KS(context: Context) {

    /**
     * load(null) must run before the AndroidKeyStore instance can be queried.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(AKS).apply { load(null) }
    /**
     * Keychain stores its entries in this same file, so the names "iv" and "ak" must stay reserved
     * for the wrapped values.
     */
    val sp: SharedPreferences = context.getSharedPreferences("ks", Context.MODE_PRIVATE)

    init {
        // The key pair is generated first because generateAESKey encrypts with its public key.
        if (keyStore.containsAlias(ALIAS).not()) {
            generateKey(context)
            generateAESKey()
        }
    }

    private fun generateKey(context: Context) {
        val kpg: KeyPairGenerator = KeyPairGenerator.getInstance("RSA", AKS)

        // On API 23 and later, the key uses PKCS1 padding to match the RSA transformation. Older
        // versions need a self-signed certificate, here valid for 30 years.
        val spec = if (SDK_INT >= M) {
            KeyGenParameterSpec.Builder(ALIAS, PURPOSE_ENCRYPT or PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build()
        } else {
            val start = getInstance()
            val end = getInstance()
            end.add(Calendar.YEAR, 30)
            @Suppress("DEPRECATION")
            KeyPairGeneratorSpec.Builder(context)
                .setAlias(ALIAS)
                .setSubject(X500Principal("CN=$ALIAS"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()
        }

        kpg.initialize(spec)

        // The returned pair is discarded because both keys are later fetched from the keystore by
        // ALIAS.
        kpg.generateKeyPair()
    }

    private fun generateAESKey() {
        val ak = ByteArray(16)
        val sr = SecureRandom()
        sr.nextBytes(ak)

        // 12 bytes is the standard GCM nonce length. This stored IV only reads values stored before
        // each encrypt call drew its own.
        val iv = sr.generateSeed(12)
        val eiv = encryptRSA(iv)
        // apply updates the in-memory preferences at once, so the getters can read the value
        // immediately even though the disk write is asynchronous.
        sp.edit().putString("iv", eiv).apply()

        val eak = encryptRSA(ak)
        sp.edit().putString("ak", eak).apply()
    }

    /**
     * There is no caching: each access reads the preference and RSA-decrypts it again.
     */
    private val ak: SecretKey
        get() {
            val eak = sp.getString("ak", null) ?: EMPTY
            val ak = decryptRSA(eak)
            return SecretKeySpec(ak, AES)
        }

    private val iv: ByteArray
        get() {
            val eiv = sp.getString("iv", null) ?: EMPTY
            return decryptRSA(eiv)
        }

    private fun encryptRSA(data: ByteArray): String {
        val publicKey = keyStore.getCertificate(ALIAS).publicKey
        val cipher = Cipher.getInstance(RSA)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT)
    }

    private fun decryptRSA(encryptedText: String): ByteArray {
        val privateKey = keyStore.getKey(ALIAS, null) as PrivateKey
        val cipher = Cipher.getInstance(RSA)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))
    }

    /**
     * A 5-byte input yields 12 IV bytes, 5 ciphertext bytes and a 16-byte tag, which is 33 bytes
     * before Base64 encoding.
     */
    fun encrypt(data: ByteArray): String {
        val key = ak
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ivSpec = IvParameterSpec(iv)

        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
        // The output is this call's IV, then the ciphertext followed by the GCM tag. decrypt throws
        // if the data, key or IV differ.
        return Base64.encodeToString(iv + cipher.doFinal(data), Base64.DEFAULT)
    }

    fun decrypt(encryptedText: String): ByteArray {
        val encryptedData = Base64.decode(encryptedText.toByteArray(), Base64.DEFAULT)
        val key = ak
        val iv = iv
        val ivSpec = IvParameterSpec(iv)

        val cipher = Cipher.getInstance(AES)
        // The first attempt treats the whole payload as ciphertext under the shared IV, which
        // matches values written before each encrypt call drew its own IV.
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
        return try {
            cipher.doFinal(encryptedData)
        } catch (_: AEADBadTagException) {
            // Not stored under the shared IV: the value's own IV is its first 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(encryptedData, 0, 12))
            cipher.doFinal(encryptedData, 12, encryptedData.size - 12)
        }
    }


    companion object {
        const val EMPTY: String = ""
        private const val ALIAS = "turnover"
        private const val RSA = "RSA/ECB/PKCS1Padding"
        private const val AES = "AES/GCM/NoPadding"
        private const val AKS = "AndroidKeyStore"
    }

}
