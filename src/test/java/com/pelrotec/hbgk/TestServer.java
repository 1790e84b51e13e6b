/*
 * Builds a MockWebServer that answers HTTPS with the key from the PKCS12 test resource. It binds
 * to the address that portal.example resolves to, on port 443, and callers set its dispatcher and
 * shut it down.
 */
package com.pelrotec.hbgk;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;

/**
 * An HTTPS server on port 443 for portal.example and learning.example, at the address that
 * src/test/resources/hosts gives both. Its certificate is test-server.p12, which surefire's
 * argLine also names as javax.net.ssl.trustStore, so OkHttp and Glide trust it from the start.
 */
public final class TestServer {

    private TestServer() {
    }

    public static MockWebServer start() throws Exception {
        // The same password opens the key store and, below, the private key inside it.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestServer.class.getResourceAsStream("/test-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust managers and random source leave the JSSE
        // defaults in place.
        context.init(factory.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(context.getSocketFactory(), false);
        // Binding needs the name to resolve through the test hosts file; learning.example shares
        // that address, so one server answers both hosts.
        server.start(InetAddress.getByName("portal.example"), 443);
        return server;
    }
}
