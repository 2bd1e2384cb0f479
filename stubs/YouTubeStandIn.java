// Stands in for YouTube's pages and media hosts, which no machine here reaches. Started as
// `java stubs/YouTubeStandIn.java DIR`, on the JDK alone, it serves HTTPS on 127.0.0.1:443 and
// prints the JVM settings that point PantherNewPipeCli at it; the program itself is unchanged.
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class YouTubeStandIn {
    private static final String PASSWORD = "stand-in";

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Path work = Files.createTempDirectory("youtube-stand-in");
        Path store = work.resolve("store.p12");
        // One self-signed certificate for both hosts; the program trusts it through the store.
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "stand-in", "-validity", "2",
                "-dname", "CN=www.youtube.com",
                "-ext", "SAN=dns:www.youtube.com,dns:*.googlevideo.com",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        // The one media host that pages name.
        Path hosts = Files.writeString(work.resolve("hosts"),
                "127.0.0.1 www.youtube.com\n127.0.0.1 rr1.googlevideo.com\n");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        // Port 443, since the program accepts no explicit port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A watch request is answered with the JSON file named by its v parameter, where YouTube
        // answers an HTML page.
        server.createContext("/watch", exchange ->
                answer(exchange, dir.resolve(query(exchange, "v") + ".json")));
        server.createContext("/videoplayback", exchange ->
                answer(exchange, dir.resolve("media").resolve(query(exchange, "id"))));
        server.start();
        System.out.println("-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + store
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    // Answers the file's bytes, or 404 when there is none.
    private static void answer(HttpExchange exchange, Path file) throws IOException {
        boolean found = Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
