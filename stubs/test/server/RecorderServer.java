/*
 * Stand-in for the recording server, answering the calls of ../shared/protocol.md on loopback.
 * It stores what it receives under its data folder: sessions/<sessionId>.json,
 * screenshots/<name> and icon.png. Settings are allowed only for the tokens it was started with;
 * the others come from <dataDir>/settings.json when present, else the defaults. Any other call
 * with an unknown token gets 403.
 *
 * Run: java -cp <gson jar> stubs/test/server/RecorderServer.java <port> <dataDir> <token>...
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecorderServer {

    private final File dataDir;
    private final List<String> tokens;
    private final HttpServer server;

    private RecorderServer(int port, File dataDir, List<String> tokens) throws IOException {
        this.dataDir = dataDir;
        this.tokens = tokens;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RecorderServer server = start(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }

    /**
     * Port 0 takes a free port.
     */
    public static RecorderServer start(int port, File dataDir, String... tokens) throws IOException {
        return new RecorderServer(port, dataDir, Arrays.asList(tokens));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean known = tokens.contains(query(exchange).get("token"));
        if (path.endsWith("/settings")) {
            answer(exchange, 200, settings(known).toString().getBytes(StandardCharsets.UTF_8));
        } else if (!known) {
            answer(exchange, 403, new byte[0]);
        } else if (path.endsWith("/sessions")) {
            JsonObject session = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            store("sessions/" + new File(session.getAsJsonObject("session").get("id").getAsString()).getName() + ".json", body);
            answer(exchange, 200, new byte[0]);
        } else if (path.contains("/screenshots/")) {
            store("screenshots/" + new File(path).getName(), body);
            answer(exchange, 200, new byte[0]);
        } else if (path.endsWith("/icon")) {
            store("icon.png", body);
            answer(exchange, 200, new byte[0]);
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private JsonObject settings(boolean known) throws IOException {
        JsonObject settings = new JsonObject();
        settings.addProperty("active", true);
        settings.addProperty("sdkEnabled", true);
        settings.addProperty("interval", 1);
        settings.addProperty("saveAllFrames", false);
        settings.addProperty("manualRecordingEnabled", false);
        File file = new File(dataDir, "settings.json");
        if (file.exists()) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().entrySet()) {
                settings.add(entry.getKey(), entry.getValue());
            }
        }
        settings.addProperty("allowed", known);
        settings.addProperty("iconUploadNeeded", known && !new File(dataDir, "icon.png").exists());
        return settings;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private void store(String name, byte[] body) throws IOException {
        File file = new File(dataDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
