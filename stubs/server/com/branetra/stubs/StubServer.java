/*
 * Stand-in for the app's servers, which cannot be had here: the static JSON store on S3 (read by
 * NewsCloudRESTClient and Cache, served under /s3/ from the sample files in stubs/server/data/s3,
 * the video clip of the HTML5 player among them)
 * and the dynamic NC2 server (NewsNC2RESTClient, served under /nc2/ by Nc2Handler). It runs
 * in-process on 127.0.0.1 and a free port, works on a fresh copy of stubs/server/data, and points
 * the app at itself through the system properties news.s3.url and news.nc2.url.
 */
package com.branetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class StubServer {

    /** The sample data, relative to the project directory (where Maven runs). */
    private static final String SOURCE_DATA = "stubs/server/data";

    /**
     * The app keeps its base URLs in static constants, read once per process; so a server started
     * again takes the port of the one before whenever it is free.
     */
    private static int lastPort;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String base;

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    public static StubServer start() {
        try {
            File dataDir = Files.createTempDirectory("stubserver").toFile();
            copy(Paths.get(SOURCE_DATA), dataDir.toPath());

            StubServer s = new StubServer(bind(), dataDir);
            s.handle("/s3/", s::serveStatic);
            s.handle("/nc2/", new Nc2Handler(s));
            System.setProperty("news.s3.url", s.url("s3/"));
            System.setProperty("news.nc2.url", s.url("nc2/"));
            ErasmoHandler.register(s);
            PlistaHandler.register(s);
            // other areas: one line each here, e.g. s.handle("/erasmo/", new ErasmoHandler(s));
            // plus the System.setProperty of their base URL

            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpServer bind() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (lastPort != 0) {
            try {
                return HttpServer.create(new InetSocketAddress(loopback, lastPort), 0);
            } catch (BindException e) {
                // taken: any free port
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        lastPort = server.getAddress().getPort();
        return server;
    }

    /** Answers every request whose path starts with prefix (e.g. "/erasmo/"). */
    public void handle(String prefix, HttpHandler handler) {
        server.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    /** http://127.0.0.1:PORT/ + path */
    public String url(String path) {
        return base + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The server's own copy of the sample data; the files it serves and stores live here. */
    public File dataDir() {
        return dataDir;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> files = Files.walk(dataDir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // leave it
        }
    }

    /**
     * The file under dataDir for a request path such as /s3/articles/article_1.json ("//" counts as
     * "/"); a name without ".json" falls back to the same name with it (ressort paths). Null when
     * there is no such file.
     */
    public File file(String path) {
        String relative = path.replaceAll("/+", "/").replaceFirst("^/", "");
        File file = new File(dataDir, relative);
        if (!file.isFile() && !relative.endsWith(".json")) {
            file = new File(dataDir, relative + ".json");
        }
        return file.isFile() ? file : null;
    }

    /** A served text file, with {{BASE}} replaced by http://127.0.0.1:PORT. */
    public String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{BASE}}", base);
    }

    /** GET of any file of the static store; SUNDOWN is found only while dataDir/s3/SUNDOWN exists. */
    private void serveStatic(HttpExchange exchange) throws IOException {
        File file = file(exchange.getRequestURI().getPath());
        if (file == null) {
            send(exchange, 404, "text/plain", "not found");
        } else if (file.getName().endsWith(".json")) {
            send(exchange, 200, "application/json; charset=utf-8", text(file));
        } else {
            String type = file.getName().endsWith(".png") ? "image/png"
                    : file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query parameters of the request, each name with all its values in order. */
    public static Map<String, List<String>> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** The fields of a form-encoded request body. */
    public static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, List<String>> decode(String encoded) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    /** The first value of a parameter, or "" */
    public static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
    }
}
