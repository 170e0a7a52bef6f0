/*
 * Stand-in for UP3D SoReal's local server at 127.0.0.1:10300 off Windows: java stubs/SorealServer.java
 * It takes the two POSTs that medit-listener sends, prints each path with the JSON body it received,
 * and answers JSON with a success code and the data it received; other paths get 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class SorealServer {

    private static final Set<String> PATHS = Set.of("/localNet/medit/createMeditTemporaryOrder", "/localNet/medit/uploadMeditScanFile");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 10300), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean known = "POST".equals(exchange.getRequestMethod()) && PATHS.contains(path);
            System.out.println(path + " " + body);
            String answer = known ? "{\"code\":200,\"msg\":\"success\",\"data\":" + (body.isEmpty() ? "null" : body) + "}"
                    : "{\"code\":404,\"msg\":\"not found\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(known ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("SoReal stand-in listening on 127.0.0.1:10300");
    }
}
