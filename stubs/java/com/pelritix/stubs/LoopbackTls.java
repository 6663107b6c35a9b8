// Stand-in for the public certificate authorities: one self-signed certificate for 127.0.0.1/localhost that the HTTPS stand-ins (WARP registration API, Tor bridge manifest) serve, and that trust() adds to this JVM's trusted roots.
package com.pelritix.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The loopback servers' certificate, and this JVM's trust in it. */
public final class LoopbackTls {
    private static SSLContext server;
    private static SSLContext client;
    private static X509Certificate cert;
    private static File roots;

    private LoopbackTls() {}

    /** Context the HTTPS stand-ins serve with. */
    public static synchronized SSLContext serverContext() throws Exception {
        if (server != null) return server;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L), name, kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] pw = "loopback".toCharArray();
        ks.setKeyEntry("loopback", kp.getPrivate(), pw, new java.security.cert.Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    /**
     * Trusts the loopback certificate beside the JDK's roots, in this JVM: the default
     * SSLContext, HttpsURLConnection's default factory, and javax.net.ssl.trustStore (which
     * OkHttp reads for each client). Returns the client context.
     */
    public static synchronized SSLContext trust() throws Exception {
        clientContext();
        System.setProperty("javax.net.ssl.trustStore", roots.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return client;
    }

    /** A client context trusting the JDK's roots and the loopback certificate. */
    public static synchronized SSLContext clientContext() throws Exception {
        if (client != null) return client;
        serverContext();
        KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            jdk.load(in, null);
        } catch (Exception e) {
            jdk.load(null, null);
        }
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        for (String alias : java.util.Collections.list(jdk.aliases())) {
            if (jdk.isCertificateEntry(alias)) p12.setCertificateEntry(alias, jdk.getCertificate(alias));
        }
        p12.setCertificateEntry("pelritix-loopback", cert);
        roots = File.createTempFile("loopback-roots", ".p12");
        roots.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(roots)) {
            p12.store(out, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(p12);
        client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        return client;
    }
}
