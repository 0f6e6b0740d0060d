/*
 * Registers a JCA provider named AndroidKeyStore whose RSA key pair generator and key store share
 * the static KEYS map. A generator initialized with a KeyGenParameterSpec takes its alias from the
 * spec, and generateKeyPair stores a host-made pair under that alias. Key store lookups by the
 * alias return the private key or a certificate wrapping the public key, and deleting an entry
 * removes it from the map for both.
 */
package com.velrito.turnover;

import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's stand-in for the device's AndroidKeyStore, which Robolectric lacks: RSA key pairs kept in
 * memory by alias, installed before the first app is created. They last as long as the JVM (one a test
 * class), as the app's Keychain, built once, does; emptied between tests, its stored values would no
 * longer read.
 */
public class DeviceKeyStore implements TestEnvironmentLifecyclePlugin {
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    @Override
    public void onSetupApplicationState() {
        // Checked by name, so a later setup in the same JVM keeps the provider already added
        // instead of registering a second one.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider p = new Provider("AndroidKeyStore", "1.0", "host stand-in") {};
            // JCA instantiates these classes by name through reflection, which is why both are
            // public static with no-argument constructors.
            p.put("KeyStore.AndroidKeyStore", Store.class.getName());
            p.put("KeyPairGenerator.RSA", Generator.class.getName());
            Security.addProvider(p);
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;

        /**
         * Key size and randomness are ignored; the pair gets the host generator's default size.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {}

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Naming SunRsaSign keeps the request from resolving to this provider's own RSA
                // generator.
                KeyPair pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
                // An alias never set by the spec-based initialize is null here, which makes this
                // put throw; that surfaces as the IllegalStateException below.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair p = KEYS.get(alias); return p == null ? null : p.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = KEYS.get(alias);
            if (p == null) return null;
            // The certificate only carries the public key: getEncoded returns the key's own
            // encoding, and both verify methods return without checking.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return p.getPublic().getEncoded(); }
                @Override public void verify(PublicKey key) {}
                @Override public void verify(PublicKey key, String sigProvider) {}
                @Override public String toString() { return alias; }
                @Override public PublicKey getPublicKey() { return p.getPublic(); }
            };
        }
        /**
         * Reports the time of each call, not of key generation.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Entries come only from Generator; importing a key or certificate throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every stored alias is a key entry, and none is certificate-only.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, so loading with a null stream succeeds and the entries live
         * only in KEYS.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
