// Stand-in for the app's backend: a local HTTP server answering package data, log and verify from backend-data.json, recording every request it receives.
package com.elvavo.knoll.backend;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.bean.ApiResponse;
import com.elvavo.knoll.bean.AttributionInfo;
import com.elvavo.knoll.bean.ConfigResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Run: {@code java -cp <classes + gson> com.elvavo.knoll.backend.BackendStub [port] [data file]}, then start the app
 * with {@code -Dknoll.baseUrl=http://localhost:<port>}.
 */
public final class BackendStub {

    public static final String DEFAULT_DATA = "stubs/com/elvavo/knoll/backend/backend-data.json";

    /** One received request: its path and body. */
    public static final class Received {
        public final String path;
        public final String body;

        Received(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    private final boolean echo;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private BackendStub(int port, String dataFile, boolean echo) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        this.echo = echo;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
                send(exchange, 500, "{\"code\":500}", "application/json; charset=utf-8");
            }
        });
        server.start();
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port, System.getProperty("knoll.backendData", DEFAULT_DATA), false);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        BackendStub stub = new BackendStub(port, args.length > 1 ? args[1] : DEFAULT_DATA, true);
        System.out.println("backend stand-in on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Bodies received on a path, in arrival order. */
    public List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                bodies.add(r.body);
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        received.add(new Received(path, body));
        if (echo) {
            System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        }
        String reply;
        String type = "application/json; charset=utf-8";
        if (path.equals(Config.API_GET_PACKAGE_DATA)) {
            reply = packageData();
        } else if (path.equals(Config.API_VERIFY)) {
            reply = verify(body);
        } else if (path.equals(Config.API_LOG_ACTION_PATH)) {
            reply = "{\"code\":0,\"msg\":\"ok\"}";
        } else if (path.startsWith("/game/")) {
            reply = data.get("gamePage").getAsString();
            type = "text/html; charset=utf-8";
        } else {
            send(exchange, 404, "{\"code\":404}", type);
            return;
        }
        send(exchange, 200, reply, type);
    }

    /** Code 0 with the encoded entry URL and route config, written with the app's own naming strategy. */
    private String packageData() {
        ConfigResponse response = new ConfigResponse();
        response.setCode(0);
        response.setMsg("ok");
        response.setInit_status(1);
        response.setEntryUrl(encode(entryUrl()));
        response.setRouteConfig(encode(data.get("routeConfig").toString()));
        Gson gson = new GsonBuilder()
                .setFieldNamingStrategy(f -> ConfigResponse.routeConfigJsonKey())
                .create();
        return gson.toJson(response);
    }

    /** The attribution from the data file, for the ad id and network the app reports. */
    private String verify(String body) {
        JsonObject report = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Gson gson = new Gson();
        AttributionInfo info = gson.fromJson(data.get("attribution"), AttributionInfo.class);
        String adId = text(report, "adid");
        info.setAdId(adId.isEmpty() ? text(report, "appsflyer_id") : adId);
        String network = text(report, "network");
        info.setNetwork(network.isEmpty() ? "Organic" : network);
        info.setEntryUrl(encode(entryUrl()));
        info.setLinkConfig(encode(data.get("routeConfig").toString()));
        ApiResponse response = new ApiResponse();
        response.setCode(0);
        response.setData(info);
        return gson.toJson(response);
    }

    private String entryUrl() {
        return data.get("entryUrl").getAsString().replace("{base}", baseUrl());
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String reply, String type) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
