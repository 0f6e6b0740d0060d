// Stand-in server (see TurnoverServer): the certificate material made at start: a CA, the server's TLS certificate
// for localhost and the client's certificate, handed to the app as a PKCS#12 keystore and its password.
package server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

class Certs {
    private static final SecureRandom RND = new SecureRandom();
    final X509Certificate ca;
    final SSLContext serverContext;
    final byte[] clientP12;
    final String clientPassword;

    Certs() throws Exception {
        KeyPair caKeys = keys(), serverKeys = keys(), clientKeys = keys();
        ca = issue(new X500Name("CN=Turnover Stand-in CA"), caKeys, null, caKeys.getPrivate(), "CN=Turnover Stand-in CA", true, null);
        GeneralNames san = new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")});
        X509Certificate server = issue(new X500Name("CN=Turnover Stand-in CA"), serverKeys, san, caKeys.getPrivate(), "CN=localhost", false, KeyPurposeId.id_kp_serverAuth);
        X509Certificate client = issue(new X500Name("CN=Turnover Stand-in CA"), clientKeys, null, caKeys.getPrivate(), "CN=turnover-client", false, KeyPurposeId.id_kp_clientAuth);

        char[] none = new char[0];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", serverKeys.getPrivate(), none, new Certificate[]{server, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, none);
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), RND);

        clientPassword = new BigInteger(64, RND).toString(16);
        KeyStore cs = KeyStore.getInstance("PKCS12");
        cs.load(null, null);
        cs.setKeyEntry("client", clientKeys.getPrivate(), clientPassword.toCharArray(), new Certificate[]{client, ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cs.store(out, clientPassword.toCharArray());
        clientP12 = out.toByteArray();
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256, RND);
        return g.generateKeyPair();
    }

    private static X509Certificate issue(X500Name issuer, KeyPair subjectKeys, GeneralNames san, PrivateKey signer,
                                         String subject, boolean isCa, KeyPurposeId purpose) throws Exception {
        long now = Api.clock();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RND),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), new X500Name(subject), subjectKeys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.keyAgreement));
        if (san != null) b.addExtension(Extension.subjectAlternativeName, false, san);
        if (purpose != null) b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
