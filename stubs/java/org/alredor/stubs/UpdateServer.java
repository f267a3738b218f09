package org.alredor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's three update hosts (game-host.example, updates.example, cache.example):
 * one HTTPS static-file server on 127.0.0.1:443. A request for https://HOST/PATH is answered with
 * CONTENT/HOST/PATH, where CONTENT is the system property alredor.content (read on every request,
 * so a run or test can point it at another folder); a missing file is a 404. The JVM reaches it
 * through -Djdk.net.hosts.file=stubs/tls/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/tls/trust.p12 (see pom.xml).
 */
public final class UpdateServer {
    public static final String CONTENT_PROPERTY = "alredor.content";
    private static final String SERVER_PROPERTY = "alredor.stand-in.server";
    private static final char[] PASSWORD = "alredor".toCharArray();

    private UpdateServer() {}

    /** Starts the server once per JVM; Robolectric may load this class in more than one sandbox. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(SERVER_PROPERTY) != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/tls/server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", UpdateServer::serve);
        server.start();
        System.getProperties().put(SERVER_PROPERTY, server);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(),
                    StandardCharsets.UTF_8);
            File root = new File(System.getProperty(CONTENT_PROPERTY, "stubs/content"), host)
                    .getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (host.isEmpty() || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }
}
