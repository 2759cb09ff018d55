package stub.feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the feed sites the app subscribes to: a small static file server over the feed
 * files of stubs/data/feeds (an RSS, an Atom and an RDF feed, and a small media enclosure), at the
 * addresses metadata.json names (http://127.0.0.1:8082/<file>). Used by the README's start command.
 */
public class FeedFileServer {
    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".rss") ? "application/rss+xml" : name.endsWith(".atom") ? "application/atom+xml"
                    : name.endsWith(".rdf") ? "application/rdf+xml"
                    : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type);
            // Every request gets 200 and the whole file, whatever its method or Range header. A
            // web server that honours ranges would answer a Range request with 206 and only the
            // asked part.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: [port (8082)] [folder (stubs/data/feeds)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/data/feeds");
        start(port, folder);
        System.out.println("Feed file server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
