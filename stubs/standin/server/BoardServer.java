// Stand-in for the app's backend servers (not served here): one small HTTP server on 127.0.0.1 that answers
// every API the app calls (auth, profile, settings, cards, RSS, events, feedback, Open311, support, push
// registration, sync code, gamification). What it is sent is kept in memory per instance and answers are
// computed from that and from the seed JSON files next to this class (loaded through the class loader).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BoardServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Http.Router router = new Http.Router();
    private final String url;
    /** What each request asked for, oldest first: "METHOD /path" and its decoded query. */
    private final List<Map.Entry<String, Map<String, String>>> received = new ArrayList<>();

    final Uploads uploads;
    final Accounts accounts;
    final Cards cards;
    final News news;
    final Feedback feedback;
    final Gamification gamification;
    final Geocoding geocoding;

    private BoardServer(HttpServer http) {
        this.http = http;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        uploads = new Uploads(this);
        accounts = new Accounts(this);
        cards = new Cards(this);
        news = new News();
        feedback = new Feedback(this);
        gamification = new Gamification(this);
        geocoding = new Geocoding();
        uploads.register(router);
        accounts.register(router);
        cards.register(router);
        news.register(router);
        feedback.register(router);
        gamification.register(router);
        geocoding.register(router);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "board-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port; port 0 picks a free port. */
    public static BoardServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            BoardServer server = new BoardServer(http);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/". */
    public String getUrl() {
        return url;
    }

    /** The decoded query parameters of the requests received so far for method and path, oldest first. */
    public synchronized List<Map<String, String>> queries(String method, String path) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> r : received) {
            if (r.getKey().equals(method + " " + path)) {
                out.add(new TreeMap<>(r.getValue()));
            }
        }
        return out;
    }

    /** Turns a feature flag of the app config on or off, e.g. setConfigFlag("open311_enabled", false). */
    public void setConfigFlag(String name, boolean on) {
        synchronized (this) {
            accounts.setConfigFlag(name, on);
        }
    }

    /**
     * Sets the app versions that the config's update action is computed from, as the backend's admin does on
     * a release: an app older than minSupported is told to update (hard_update), older than latest that an
     * update is out (soft_update).
     */
    public synchronized void setAppVersions(int minSupported, int latest) {
        accounts.setAppVersions(minSupported, latest);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BoardServer server = start(port);
        System.out.println(server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Http.Res res;
        try {
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            byte[] body = Http.readAll(exchange.getRequestBody());
            Http.Req req = new Http.Req(exchange.getRequestMethod().toUpperCase(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, body);
            // One request at a time touches the in-memory state.
            synchronized (this) {
                received.add(new AbstractMap.SimpleEntry<>(req.method + " " + req.path, req.query));
                if (req.path.startsWith("/gamification/")) {
                    gamification.owner(req); // every gamification call needs a known api-key, whatever its path
                }
                res = router.dispatch(req);
            }
        } catch (Http.ApiException e) {
            res = Http.Res.json(e.status, Json.object("error", e.getMessage()));
        } catch (RuntimeException e) {
            res = Http.Res.json(500, Json.object("error", String.valueOf(e)));
        }
        if (res.contentType.startsWith("application/json")) {
            // The seeds name their images on this server as "{server}/images/...": the link is set as it is served.
            res = new Http.Res(res.status, res.contentType, new String(res.body, StandardCharsets.UTF_8)
                    .replace("{server}/", url).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", res.contentType);
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || res.body.length == 0;
        exchange.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.body);
            }
        }
        exchange.close();
    }
}
