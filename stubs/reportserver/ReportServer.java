// Stand-in for the crash-report server at reportUrl, which no registry serves: it listens on
// 127.0.0.1, keeps and prints each POSTed report body, and answers 200.
package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer {

    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /** Starts listening at once; port 0 takes any free one. */
    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reports.add(body);
            System.out.println("report server received: " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    public List<String> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }
}
