// Stand-in for the platform's bootstrap server: java stubs/BootstrapServer.java PORT API_BASE serves {"api_base": API_BASE}.
package vn.sylerix.safedistance;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class BootstrapServer {
    public static HttpServer start(int port, String apiBase) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = ("{\"api_base\": \"" + apiBase.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/api/v1/bootstrap");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("bootstrap stand-in on port " + server.getAddress().getPort());
    }
}
