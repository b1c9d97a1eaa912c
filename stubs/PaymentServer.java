/*
 * Stand-in for the game's payment server (billing is not rebuilt here): an HTTP server on localhost.
 * A POST whose form has a transid answers "ok" only when a test's own call has marked that transid
 * paid, else "fail". Alone it answers unpaid: java stubs/PaymentServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PaymentServer {
    private final HttpServer server;
    private final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String transid = null;
                if ("POST".equals(exchange.getRequestMethod())) {
                    for (String pair : read(exchange.getRequestBody()).split("&")) {
                        String[] kv = pair.split("=", 2);
                        if (kv.length == 2 && "transid".equals(URLDecoder.decode(kv[0], "UTF-8"))) {
                            transid = URLDecoder.decode(kv[1], "UTF-8");
                        }
                    }
                }
                byte[] answer = (transid != null && paid.contains(transid) ? "ok" : "fail").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void markPaid(String transid) {
        paid.add(transid);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new PaymentServer(Integer.parseInt(args[0]));
        System.out.println("Payment stand-in on http://localhost:" + args[0] + "/");
    }
}
