// Stand-in for the picture search service that the collage editor's search view asks (the setting
// search_server_url): a small HTTP server on loopback over the pictures under stubs/media.
// GET /search?q=<text> answers {"images": ["/images/<folder>/<file>", ...]}, the pictures whose file
// name holds the text in any case (all of them for an empty text); GET /images/<path> sends one.
// The start runner and the tests start it in-process.
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageSearchServer {
    public static final File PICTURES = new File("stubs/media");
    private static ImageSearchServer running;

    private final HttpServer server;

    private ImageSearchServer(HttpServer server) {
        this.server = server;
    }

    /** Serves on the port of url (the app's search_server_url), on loopback; one server at a time. */
    public static synchronized ImageSearchServer start(String url) throws IOException {
        if (running != null) {
            return running;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        running = new ImageSearchServer(server);
        return running;
    }

    public void stop() {
        synchronized (ImageSearchServer.class) {
            server.stop(0);
            running = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if ("/search".equals(uri.getPath())) {
            String text = query(uri.getRawQuery()).toLowerCase(Locale.US);
            StringBuilder json = new StringBuilder("{\"images\": [");
            List<String> found = new ArrayList<>();
            collect(PICTURES, "", text, found);
            for (int i = 0; i < found.size(); i++) {
                json.append(i > 0 ? ", " : "").append("\"/images/").append(found.get(i)).append('"');
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes("UTF-8"));
            return;
        }
        File file = new File(PICTURES, uri.getPath().substring(uri.getPath().indexOf('/', 1) + 1));
        if (!uri.getPath().startsWith("/images/") || uri.getPath().contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static String query(String rawQuery) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("q=")) {
                    return URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
        }
        return "";
    }

    private static void collect(File dir, String prefix, String text, List<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", text, found);
            } else if (file.getName().toLowerCase(Locale.US).contains(text)) {
                found.add(prefix + file.getName());
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
