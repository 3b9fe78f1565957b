/*
 * Stand-in for the B4S server, which can't be had here: a small HTTP server that answers the calls
 * of com.pelsanex.b4s.android.sdk.server.Api from a JSON data file (per app id: its app info, its
 * environment and its spots), and keeps every hit, session and session status posted to it in
 * memory, listed by a GET of /hit, /session or /sessionstatus.
 */
package com.pelsanex.b4s.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class B4SServerStandIn {

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode apps;
    private final Map<String, List<JsonNode>> received = new ConcurrentHashMap<String, List<JsonNode>>();
    private final HttpServer server;

    /**
     * Starts the server on the given port of 127.0.0.1 (0 for a free one).
     */
    public B4SServerStandIn(int port, File data) throws IOException {
        apps = mapper.readTree(data).get("apps");
        for (String call : new String[] { "hit", "session", "sessionstatus" })
            received.put(call, new CopyOnWriteArrayList<JsonNode>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return what was posted to the call ("hit", "session" or "sessionstatus")
     */
    public List<JsonNode> received(String call) {
        return received.get(call);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        JsonNode answer;
        if ("GET".equals(exchange.getRequestMethod())) {
            answer = received.containsKey(call) ? mapper.valueToTree(received.get(call)) : null;
        } else {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            JsonNode app = apps.get(request.path("appId").asText());
            answer = app == null ? null : answer(call, app, request);
            if (app == null)
                status = 403; // unknown app id
        }
        if (answer == null && status == 200)
            status = 404;
        byte[] body = mapper.writeValueAsBytes(answer == null ? mapper.createObjectNode() : answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonNode answer(String call, JsonNode app, JsonNode request) {
        switch (call) {
            case "appinfo":
                return app.get("appInfo");
            case "environment":
                return app.get("environment");
            case "interactions":
                // The spot that holds the asked beacon
                for (JsonNode spot : app.path("spots"))
                    for (JsonNode beacon : spot.path("beacons"))
                        if (beacon.path("sInnerName").asText().equals(request.path("beaconInnerName").asText()))
                            return spot;
                return null;
            default:
                List<JsonNode> list = received.get(call);
                if (list == null)
                    return null;
                list.add(request);
                return mapper.createObjectNode();
        }
    }

    /**
     * Arguments: the port (8080 by default) and the data file (stubs/server/b4s-data.json).
     */
    public static void main(String[] args) throws IOException {
        B4SServerStandIn server = new B4SServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server/b4s-data.json"));
        System.out.println("B4S server stand-in at " + server.getUrl()
                + "; GET /hit, /session or /sessionstatus lists what it received");
    }
}
