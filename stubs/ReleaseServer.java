/*
 * Stand-in for the release server at https://viewer.example/tt-result-app/assets/downloads/: a small
 * HTTPS file server on 127.0.0.1 port 443 that serves the files of the folder it is given under
 * that path and 404 for anything else, with the certificate for viewer.example that
 * stubs/release.sh made (target/server.p12). Run: java stubs/ReleaseServer.java FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private static final String PATH = "/tt-result-app/assets/downloads/";

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
    }

    public static HttpsServer start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("target/server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith(PATH) ? root.resolve(path.substring(PATH.length())).normalize() : null;
            boolean found = "GET".equals(exchange.getRequestMethod()) && file != null && file.startsWith(root)
                    && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
