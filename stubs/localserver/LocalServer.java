// Stand-in for the program's servers (stats/report, update, feedback, search suggestion,
// quick-access/home data, remote storage, ad-block rules, image host): one small HTTP server on
// this machine (com.sun.net.httpserver). It answers only from what it is given: files under a
// folder, bytes put under a path, or a handler that computes the answer from the request. It keeps
// every request it receives so that a test can read what the program sent.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {

    /** A request as it arrived. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Computes the answer for one path from the request. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final List<Request> requests = new ArrayList<Request>();
    private HttpServer server;
    private File root;

    /** Starts on 127.0.0.1 at a free port; returns the base URL, e.g. http://127.0.0.1:41234 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Serves the files under this folder by their relative path. */
    public void serveFolder(File folder) {
        root = folder;
    }

    /** Serves these bytes at this path (any method). */
    public void put(String path, String contentType, byte[] body) {
        final Response response = new Response(200, contentType, body);
        handlers.put(path, request -> response);
    }

    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
        synchronized (requests) {
            requests.add(request);
        }
        Response response = null;
        Handler handler = handlers.get(path);
        if (handler != null) {
            response = handler.handle(request);
        } else if (root != null) {
            File file = new File(root, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                response = new Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        }
        if (response == null) {
            response = new Response(404, "text/plain", new byte[0]);
        }
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        boolean head = "HEAD".equals(request.method);
        exchange.sendResponseHeaders(response.status, head || response.body.length == 0 ? -1 : response.body.length);
        if (!head && response.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
