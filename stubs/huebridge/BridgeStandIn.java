/*
 * Stand-in for a Philips Hue bridge (a device that is not rebuilt here): a small HTTP server on
 * 127.0.0.1 that answers the bridge's REST API v1 calls this app makes (through the Hue SDK
 * replacement in stubs/com/philips and CreateGroupFragment's raw POST), with JSON in the bridge's
 * shapes. Its state lives in memory, seeded from a JSON file (default
 * stubs/huebridge/bridge-seed.json). Its link button is pressed by POST /linkbutton or by
 * pressLinkButton(); for 30 s after a press POST /api makes a new user.
 */
package huebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class BridgeStandIn {

    public static final String DEFAULT_SEED = "stubs/huebridge/bridge-seed.json";
    private static final long LINK_BUTTON_MILLIS = 30_000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;
    private final JsonObject lights;
    private final JsonObject groups;
    private final JsonObject config;
    /** Lights a search can find: {"serial":..., "plain": true if a plain search finds it, "light": {...}}. */
    private final JsonArray findable;
    private JsonObject newLights = new JsonObject();
    private String lastScan = "none";
    private long linkButtonPressedAt = -LINK_BUTTON_MILLIS;

    public BridgeStandIn(int port) throws IOException {
        this(port, DEFAULT_SEED);
    }

    public BridgeStandIn(int port, String seedPath) throws IOException {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        lights = seed.getAsJsonObject("lights");
        groups = seed.getAsJsonObject("groups");
        config = seed.getAsJsonObject("config");
        findable = seed.has("findable") ? seed.getAsJsonArray("findable") : new JsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Presses the bridge's link button: for 30 s from now POST /api makes new users. */
    public synchronized void pressLinkButton() {
        linkButtonPressedAt = System.currentTimeMillis();
    }

    /** Arguments: port [seed file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        BridgeStandIn bridge = new BridgeStandIn(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        bridge.start();
        System.out.println("Hue bridge stand-in on 127.0.0.1:" + bridge.getPort()
                + "; press its link button: curl -X POST http://127.0.0.1:" + bridge.getPort() + "/linkbutton");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement answer;
        synchronized (this) {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String method, String path, String body) {
        String[] parts = path.replaceAll("/+$", "").split("/");
        if (path.equals("/linkbutton") && method.equals("POST")) {
            pressLinkButton();
            return success("/config/linkbutton", new JsonPrimitive(true));
        }
        if (parts.length < 2 || !parts[1].equals("api")) {
            return error(3, path, "resource, " + path + ", not available");
        }
        JsonObject request;
        try {
            request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return error(2, path.replaceFirst("^/api/[^/]*", ""), "body contains invalid json");
        }
        if (parts.length == 2) {
            return method.equals("POST") ? createUser(request) : error(4, "/", "method, " + method + ", not available for resource, /");
        }
        // Any user, whitelisted or not, gets only these public fields here, while a Hue bridge
        // gives a whitelisted user its full config, whitelist included.
        if (parts.length == 3 && parts[2].equals("config") && method.equals("GET")) {
            return publicConfig();
        }
        String user = parts[2];
        String resource = path.substring(("/api/" + user).length()).replaceAll("/+$", "");
        if (!config.getAsJsonObject("whitelist").has(user)) {
            return error(1, resource.isEmpty() ? "/" : resource, "unauthorized user");
        }
        String route = method + " " + resource.replaceAll("^/(lights|groups)/(?!new$)[^/]+", "/$1/<id>")
                .replaceAll("^/config/whitelist/[^/]+$", "/config/whitelist/<id>");
        String id = parts.length > 4 ? parts[4] : null;
        switch (route) {
            case "GET ":
                return fullState();
            case "POST /lights":
                return searchLights(request);
            case "GET /lights/new":
                JsonObject found = newLights.deepCopy();
                found.addProperty("lastscan", lastScan);
                return found;
            case "PUT /lights/<id>":
                return lights.has(id) ? setAttributes(lights.getAsJsonObject(id), "/lights/" + id, request, "name")
                        : notAvailable(resource);
            case "PUT /lights/<id>/state":
                return lights.has(id) ? setState(lights.getAsJsonObject(id).getAsJsonObject("state"), "/lights/" + id + "/state", request)
                        : notAvailable(resource);
            case "DELETE /lights/<id>":
                return deleteLight(id, resource);
            case "POST /groups":
                return createGroup(request);
            case "PUT /groups/<id>":
                if (!groups.has(id)) return notAvailable(resource);
                JsonElement refusal = refuseLights(id, groups.getAsJsonObject(id).get("type").getAsString().equals("Room"), request);
                return refusal != null ? refusal : setAttributes(groups.getAsJsonObject(id), resource, request, "name", "lights", "class");
            case "PUT /groups/<id>/action":
                return groups.has(id) ? groupAction(id, resource, request) : notAvailable(resource);
            case "DELETE /groups/<id>":
                return groups.remove(id) != null ? deleted(resource) : notAvailable(resource);
            case "DELETE /config/whitelist/<id>":
                return config.getAsJsonObject("whitelist").remove(parts[5]) != null ? deleted(resource) : notAvailable(resource);
            // Routes not listed above, such as GET /lights, GET /lights/<id> or GET /groups,
            // answer error 4 here, though a Hue bridge serves them.
            default:
                return error(4, resource, "method, " + method + ", not available for resource, " + resource);
        }
    }

    private JsonElement createUser(JsonObject request) {
        if (!request.has("devicetype")) {
            return error(5, "/", "invalid/missing parameters in body");
        }
        if (System.currentTimeMillis() - linkButtonPressedAt > LINK_BUTTON_MILLIS) {
            return error(101, "", "link button not pressed");
        }
        String username = UUID.randomUUID().toString().replace("-", "");
        JsonObject entry = new JsonObject();
        String now = LocalDateTime.now().format(TIME);
        entry.addProperty("last use date", now);
        entry.addProperty("create date", now);
        entry.addProperty("name", request.get("devicetype").getAsString());
        config.getAsJsonObject("whitelist").add(username, entry);
        JsonObject result = new JsonObject();
        result.addProperty("username", username);
        return wrap("success", result);
    }

    private JsonObject publicConfig() {
        JsonObject result = new JsonObject();
        for (String key : new String[]{"name", "mac", "bridgeid", "modelid", "apiversion", "swversion"}) {
            if (config.has(key)) result.add(key, config.get(key));
        }
        return result;
    }

    private JsonObject fullState() {
        JsonObject fullConfig = config.deepCopy();
        fullConfig.addProperty("linkbutton", System.currentTimeMillis() - linkButtonPressedAt <= LINK_BUTTON_MILLIS);
        JsonObject result = new JsonObject();
        result.add("lights", lights.deepCopy());
        result.add("groups", groups.deepCopy());
        result.add("config", fullConfig);
        return result;
    }

    /** The scan ends at once: every findable light it reaches joins the bridge. */
    private JsonElement searchLights(JsonObject request) {
        JsonArray serials = request.has("deviceid") ? request.getAsJsonArray("deviceid") : null;
        newLights = new JsonObject();
        for (Iterator<JsonElement> it = findable.iterator(); it.hasNext(); ) {
            JsonObject candidate = it.next().getAsJsonObject();
            boolean reached = serials == null ? candidate.get("plain").getAsBoolean()
                    : serials.contains(new JsonPrimitive(candidate.get("serial").getAsString()));
            if (reached) {
                it.remove();
                String id = nextId(lights);
                lights.add(id, candidate.getAsJsonObject("light"));
                JsonObject name = new JsonObject();
                name.add("name", candidate.getAsJsonObject("light").get("name"));
                newLights.add(id, name);
            }
        }
        // lastScan takes a time at once, so a client never sees the value "active" that a Hue
        // bridge reports while its scan is still running.
        lastScan = LocalDateTime.now().format(TIME);
        return success("/lights", new JsonPrimitive("Searching for new devices"));
    }

    private JsonElement deleteLight(String id, String resource) {
        if (lights.remove(id) == null) return notAvailable(resource);
        for (Map.Entry<String, JsonElement> group : groups.entrySet()) {
            group.getValue().getAsJsonObject().getAsJsonArray("lights").remove(new JsonPrimitive(id));
        }
        return deleted(resource);
    }

    private JsonElement createGroup(JsonObject request) {
        JsonObject group = new JsonObject();
        group.addProperty("name", request.has("name") ? request.get("name").getAsString() : "Group");
        group.add("lights", request.has("lights") ? request.get("lights") : new JsonArray());
        String type = request.has("type") ? request.get("type").getAsString() : "LightGroup";
        group.addProperty("type", type);
        if (type.equals("Room")) {
            group.addProperty("class", request.has("class") ? request.get("class").getAsString() : "Other");
        }
        String id = nextId(groups);
        JsonElement refusal = refuseLights(id, type.equals("Room"), group);
        if (refusal != null) return refusal;
        groups.add(id, group);
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return wrap("success", result);
    }

    /**
     * Refuses lights that the bridge lacks, and for a room lights that already belong to another
     * room: a light belongs to one room at most.
     */
    private JsonElement refuseLights(String groupId, boolean room, JsonObject request) {
        if (!request.has("lights")) return null;
        for (JsonElement light : request.getAsJsonArray("lights")) {
            if (!lights.has(light.getAsString())) {
                return error(7, "/groups/lights", "invalid value, " + light.getAsString() + ", for parameter, lights");
            }
            for (Map.Entry<String, JsonElement> other : groups.entrySet()) {
                JsonObject otherGroup = other.getValue().getAsJsonObject();
                if (room && !other.getKey().equals(groupId) && otherGroup.get("type").getAsString().equals("Room")
                        && otherGroup.getAsJsonArray("lights").contains(light)) {
                    return error(7, "/groups/lights", "invalid value, " + light.getAsString()
                            + ", for parameter, lights: the light is already in room " + other.getKey());
                }
            }
        }
        return null;
    }

    /** Answers as for one light, and sets the valid values on every light of the group. */
    private JsonElement groupAction(String id, String resource, JsonObject request) {
        JsonArray results = setState(new JsonObject(), resource, request);
        for (JsonElement light : groups.getAsJsonObject(id).getAsJsonArray("lights")) {
            setState(lights.getAsJsonObject(light.getAsString()).getAsJsonObject("state"), resource, request);
        }
        return results;
    }

    /** Sets the given light state values, each checked against its range as a bridge does. */
    private JsonArray setState(JsonObject state, String address, JsonObject request) {
        JsonArray results = new JsonArray();
        for (Map.Entry<String, JsonElement> value : request.entrySet()) {
            String key = value.getKey();
            JsonElement v = value.getValue();
            boolean valid;
            switch (key) {
                case "on":
                    valid = v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean();
                    break;
                case "bri":
                case "sat":
                case "hue":
                    int max = key.equals("hue") ? 65535 : 254;
                    int min = key.equals("bri") ? 1 : 0;
                    valid = v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                            && v.getAsInt() >= min && v.getAsInt() <= max;
                    break;
                case "alert":
                    valid = v.isJsonPrimitive() && v.getAsString().matches("none|select|lselect");
                    break;
                // State keys other than on, bri, sat, hue and alert, such as ct, xy, effect or
                // transitiontime, get error 6 here, though a Hue bridge accepts them.
                default:
                    results.addAll(error(6, address + "/" + key, "parameter, " + key + ", not available"));
                    continue;
            }
            // A valid value is stored even while the light is off, where a Hue bridge refuses
            // changes other than on with error 201.
            if (valid) {
                state.add(key, v);
                results.addAll(success(address + "/" + key, v));
            } else {
                results.addAll(error(7, address + "/" + key, "invalid value, " + v + ", for parameter, " + key));
            }
        }
        return results;
    }

    private JsonArray setAttributes(JsonObject target, String address, JsonObject request, String... names) {
        JsonArray results = new JsonArray();
        for (String name : names) {
            if (request.has(name)) {
                target.add(name, request.get(name));
                results.addAll(success(address + "/" + name, request.get(name)));
            }
        }
        return results;
    }

    private static String nextId(JsonObject resources) {
        int max = 0;
        for (String id : resources.keySet()) {
            max = Math.max(max, Integer.parseInt(id));
        }
        return Integer.toString(max + 1);
    }

    private static JsonArray success(String address, JsonElement value) {
        JsonObject result = new JsonObject();
        result.add(address, value);
        return wrap("success", result);
    }

    private static JsonArray deleted(String address) {
        return wrap("success", new JsonPrimitive(address + " deleted"));
    }

    private static JsonArray notAvailable(String address) {
        return error(3, address, "resource, " + address + ", not available");
    }

    private static JsonArray error(int type, String address, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("address", address);
        error.addProperty("description", description);
        return wrap("error", error);
    }

    private static JsonArray wrap(String kind, JsonElement content) {
        JsonObject entry = new JsonObject();
        entry.add(kind, content);
        JsonArray array = new JsonArray();
        array.add(entry);
        return array;
    }
}
