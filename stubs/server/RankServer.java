package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's ranking server, which cannot be had here. A plain Java program, not part
 * of the MIDlet (the pom leaves stubs/server/ out of the build). It accepts the ranking upload the
 * game posts (script op 76): POST /portal/gameupdata with the form fields k, data and gc, logs
 * them and answers 200; a request without them gets 400, another method 405.
 * <p>
 * Start it by hand: {@code java stubs/server/RankServer.java [port]} (port 8081, the game's, by
 * default), then point the game's host name portal.example at this machine (see README.md).
 */
public class RankServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/portal/gameupdata", new RankServer());
        server.start();
        System.out.println("RankServer: listening on port " + port + ", POST /portal/gameupdata");
    }

    public void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "POST only";
        } else {
            // The game sends the form as it is, not URL-encoded: split on '&' and the first '='.
            Map<String, String> fields = new HashMap<String, String>();
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            String[] pairs = body.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    fields.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
            // k is the billing session key, empty on a handset without billing.
            boolean complete = fields.get("k") != null && filled(fields.get("data")) && filled(fields.get("gc"));
            code = complete ? 200 : 400;
            answer = complete ? "ok" : "missing k, data or gc";
            System.out.println("RankServer: " + code + " from " + exchange.getRemoteAddress()
                    + " k=" + fields.get("k") + " gc=" + fields.get("gc") + " data=" + fields.get("data"));
        }
        byte[] out = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private static boolean filled(String value) {
        return value != null && !"".equals(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0;) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
