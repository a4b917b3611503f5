// Stand-in for the content server: serves the documents of a folder (hierarchy, preferences, feeds, images)
// and answers GET /search?q= with the items of all feeds whose title or body holds the query.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ContentServer {
    private final File folder;
    private HttpServer server;

    public ContentServer(File folder) {
        this.folder = folder;
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::serveFile);
        server.createContext("/search", this::search);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(1));
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".json") ? "application/json; charset=utf-8"
                : path.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (param.startsWith("q=")) {
                query = URLDecoder.decode(param.substring(2), "UTF-8").toLowerCase(Locale.ROOT);
            }
        }
        JSONArray found = new JSONArray();
        Set<String> ids = new HashSet<String>();
        File[] feeds = new File(folder, "feeds").listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(feeds);
        try {
            for (File feed : feeds) {
                JSONArray items = new JSONObject(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8))
                        .getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String text = (item.optString("title") + "\n" + item.optString("body")).toLowerCase(Locale.ROOT);
                    if (text.contains(query) && ids.add(item.getString("id"))) {
                        found.put(item);
                    }
                }
            }
            send(exchange, 200, "application/json; charset=utf-8",
                    new JSONObject().put("items", found).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        ContentServer server = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/content"));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Content server: " + server.getUrl());
    }
}
