/*
 * Stand-in for the game's download server (the real one is not rebuilt). A small HTTP server on
 * 127.0.0.1 that answers DataLoader's GET /portal/uploaddoc.jsp?id=<code> with the document stored
 * for that code: the file named <code> in the folder it is given. An unknown code gets a one-byte
 * reply, which DataLoader reads as a failed download.
 * Run: java -cp target/test-classes GameServer <folder> [port]   (default port 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class GameServer {
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/portal/uploaddoc.jsp", (HttpExchange exchange) -> {
            String query = exchange.getRequestURI().getQuery();
            String code = query != null && query.startsWith("id=") ? query.substring(3) : "";
            File file = new File(folder, code);
            byte[] body = !code.isEmpty() && code.indexOf('/') < 0 && file.isFile()
                    ? Files.readAllBytes(file.toPath()) : new byte[] {0};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    }
}
