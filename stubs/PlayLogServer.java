/*
 * Stand-in for the SDK's anti-addiction API server, which cannot be had here. It serves the two
 * endpoints the play-time tracker calls, on loopback only, and computes every answer from what was
 * sent:
 *   GET  /v2/fcm/get_server_time  {"timestamp": now in seconds}
 *   POST /v2/fcm/set_play_log     adds each server_online_time pair (end - start) to the token's
 *                                 total and answers the seconds left of the allowance.
 *
 * Run: java stubs/PlayLogServer.java PORT ALLOWANCE_SECONDS RESTRICT_TYPE
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayLogServer {
    private static final Pattern TOKEN = Pattern.compile("\"access_token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern SERVER_TIMES = Pattern.compile("\"server_online_time\"\\s*:\\s*\\[((?:\\s*,?\\s*\\[[^\\]]*\\])*)\\s*\\]");
    private static final Pattern PAIR = Pattern.compile("\\[\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\]");

    private static final Map<String, Long> totals = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/PlayLogServer.java PORT ALLOWANCE_SECONDS RESTRICT_TYPE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        long allowance = Long.parseLong(args[1]);
        int restrictType = Integer.parseInt(args[2]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/fcm/get_server_time", exchange ->
                answer(exchange, "", 200, "{\"timestamp\":" + System.currentTimeMillis() / 1000 + "}"));
        server.createContext("/v2/fcm/set_play_log", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher token = TOKEN.matcher(body);
            Matcher times = SERVER_TIMES.matcher(body);
            if (!"POST".equals(exchange.getRequestMethod()) || !token.find() || !times.find()) {
                answer(exchange, body, 400, "{\"error\":\"expected a POST with access_token and play_logs.server_online_time\"}");
                return;
            }
            long played = 0;
            for (Matcher pair = PAIR.matcher(times.group(1)); pair.find(); ) {
                played += Long.parseLong(pair.group(2)) - Long.parseLong(pair.group(1));
            }
            long total = totals.merge(token.group(1), played, Long::sum);
            long remain = Math.max(0, allowance - total);
            answer(exchange, body, 200, "{\"remainTime\":" + remain + ",\"restrictType\":" + restrictType
                    + ",\"title\":\"Play time\",\"description\":\"" + remain + " seconds of play left today\"}");
        });
        server.start();
        System.out.println("play-log API stand-in on http://127.0.0.1:" + port
                + " (allowance " + allowance + " s, restrictType " + restrictType + ")");
    }

    private static void answer(HttpExchange exchange, String request, int status, String json) throws IOException {
        System.out.println("<- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request);
        System.out.println("-> " + status + " " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
