// Stand-in for the store content server, which cannot be had: a small HTTP server on loopback that
// serves the files of a folder (stubs/storeserver/data: the module list store/modules.json and the
// images and videos it names) at their paths, with GET, Content-Length and Range (206), and the item
// packages it names, which the build makes with aapt from stubs/storeserver/packages/<pkgName> into
// target/storeserver/store/packages/<pkgName>.apk.
// The start runner and the tests start it in-process and point the app's store address at it.
package storeserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class StoreServer {

    /** The data folder shipped with the stand-in, relative to the project's root. */
    public static final String DATA_DIR = "stubs/storeserver/data";
    /** Where the build puts the packages, under the same paths, relative to the project's root. */
    public static final String BUILT_DIR = "target/storeserver";

    private final File root;
    private final File built = new File(BUILT_DIR).getCanonicalFile();
    private final ServerSocket serverSocket;

    private StoreServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Serves root's files on 127.0.0.1 at the port (0: any free port) until stop().
     */
    public static StoreServer start(File root, int port) throws IOException {
        final StoreServer server = new StoreServer(root, port);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "store-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** The address to give the app as its store address. */
    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, "store-server-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String range = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                status(out, "405 Method Not Allowed");
                return;
            }
            File file = resolve(parts[1]);
            if (file == null) {
                status(out, "404 Not Found");
                return;
            }
            send(out, file, range);
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The file under root, else under the built packages, for a request path (query left out), or null. */
    private File resolve(String target) throws IOException {
        int query = target.indexOf('?');
        String path = URLDecoder.decode(query >= 0 ? target.substring(0, query) : target, "UTF-8");
        for (File dir : new File[]{root, built}) {
            File file = new File(dir, path).getCanonicalFile();
            if (file.getPath().startsWith(dir.getPath() + File.separator) && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** The whole file (200), or the part a "bytes=first-last" range names (206; 416 when outside). */
    private void send(OutputStream out, File file, String range) throws IOException {
        long length = file.length();
        long first = 0;
        long last = length - 1;
        String status = "200 OK";
        String extra = "";
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6);
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    first = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else {
                    first = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        last = Math.min(last, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (RuntimeException e) {
                status(out, "400 Bad Request");
                return;
            }
            if (first > last) {
                head(out, "416 Range Not Satisfiable", "application/octet-stream", 0, "Content-Range: bytes */" + length + "\r\n");
                return;
            }
            status = "206 Partial Content";
            extra = "Content-Range: bytes " + first + "-" + last + "/" + length + "\r\n";
        }
        long count = last - first + 1;
        head(out, status, contentType(file.getName()), count, extra);
        RandomAccessFile data = new RandomAccessFile(file, "r");
        try {
            data.seek(first);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = data.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        } finally {
            data.close();
        }
        out.flush();
    }

    private static void status(OutputStream out, String status) throws IOException {
        head(out, status, "text/plain", 0, "");
        out.flush();
    }

    private static void head(OutputStream out, String status, String type, long length, String extra) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + extra
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }
}
