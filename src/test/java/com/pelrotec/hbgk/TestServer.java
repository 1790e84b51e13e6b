package com.pelrotec.hbgk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;

/**
 * An HTTPS server on port 443 for portal.example and learning.example, at the address that
 * src/test/resources/hosts gives both. Its certificate is made once a JVM (kept in the system
 * properties, which every Robolectric sandbox shares) and trusted through javax.net.ssl.trustStore.
 */
public final class TestServer {

    private static final String KEY = "hbgk.test.keystore";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private TestServer() {
    }

    public static MockWebServer start() throws Exception {
        KeyStore keys = (KeyStore) System.getProperties().get(KEY);
        if (keys == null) {
            HeldCertificate held = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("portal.example")
                    .addSubjectAlternativeName("learning.example")
                    .build();
            keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("server", held.keyPair().getPrivate(), PASSWORD,
                    new java.security.cert.Certificate[]{held.certificate()});
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("server", held.certificate());
            File file = File.createTempFile("hbgk-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.getProperties().put(KEY, keys);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(context.getSocketFactory(), false);
        server.start(InetAddress.getByName("portal.example"), 443);
        return server;
    }
}
