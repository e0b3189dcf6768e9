package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own HTTPS backend, which can't be had here. One HTTPS server on
 * 127.0.0.1:443, written with the JDK's own HTTP server, answers for every host name the app
 * calls and routes by path (the paths of the hosts never collide). It keeps what the app sends in
 * memory and answers from it. The host side (tests, the start) calls start(); the app never does.
 *
 * Settings, given as JVM properties by the build: standin.keystore (a PKCS12 file with the
 * certificate whose SANs list every host name) and standin.password; jdk.net.hosts.file maps the
 * names to 127.0.0.1 and javax.net.ssl.trustStore trusts the certificate.
 */
public final class Backend {
    /** One endpoint file: handles every action sent to its path. */
    public interface Route {
        void handle(Exchange exchange) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private Backend() {
    }

    /** Registers the handler of one path, such as "/app-api/account.php". */
    public static void route(String path, Route route) {
        ROUTES.put(path, route);
    }

    /**
     * Starts the server; a later call returns at once while it still listens. A test host may load
     * this class again in another sandbox, whose own server then takes the port: a call from this
     * one stops that server and listens again, keeping this loader's state.
     */
    public static synchronized void start() throws Exception {
        Object current = System.getProperties().get("standin.server");
        if (server != null && current == server) return;
        if (current instanceof HttpsServer) ((HttpsServer) current).stop(0);
        if (server == null) Endpoints.register();
        char[] password = System.getProperty("standin.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread thread = new Thread(r, "stand-in-backend");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", http -> {
            Exchange exchange = new Exchange(http);
            try {
                Route route = ROUTES.get(http.getRequestURI().getPath());
                if (route == null) exchange.fail(404, "not_found");
                else route.handle(exchange);
            } catch (Exchange.Refusal refusal) {
                exchange.fail(refusal.status, refusal.getMessage());
            } catch (Exception error) {
                exchange.fail(500, "server_error");
            } finally {
                http.close();
            }
        });
        https.start();
        server = https;
        System.getProperties().put("standin.server", https);
    }
}
