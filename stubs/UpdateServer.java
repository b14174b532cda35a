/*
 * Stand-in for the PRLG website's version page, for trying the update check on this machine.
 * It is not part of the program. Start it with
 *     java stubs/UpdateServer.java PORT VERSION
 * and it serves VERSION, as one line of text, at /prlg/PRLGversion2.htm on the loopback address
 * until it is stopped.
 */

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/UpdateServer.java PORT VERSION");
            System.exit(2);
        }
        byte[] page = (args[1] + "\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/prlg/PRLGversion2.htm", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("Serving version " + args[1] + " at http://localhost:" + args[0]
                + "/prlg/PRLGversion2.htm");
    }
}
