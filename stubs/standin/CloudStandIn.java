/*
 * Stand-in for the cloud behind cloud-api.example and openapi.example: a server that commands
 * devices, with a sign-in page and an app check, not rebuilt here. A small in-memory HTTPS server
 * on 127.0.0.1:443 that works from what it is sent, for the SDK's tests and tries; the hosts file
 * and key store beside it point the SDK's URLs at it. The app check always refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request passes through one synchronized handler, which adds it to received and decodes the
 * query into a map. It then either answers /oauth/authorize with a 302 to redirect_uri, carrying a
 * random code and the echoed state, or hands off to route, whose reply goes out with HTTP 200 even
 * when it reports an error. Apart from the app check and the /endpoint echo, route picks the
 * service by the last path segment and refuses a request that carries none of the four credential
 * headers. Activation gives each device_id one feed id for the server's lifetime, plus a fresh
 * access key that bind must then present. Scenes and run records live in ordered maps, and feed,
 * scene and record ids all come from the one nextId counter, which starts at 1000. A body that
 * does not parse as JSON ends in a failed reply with status 400.
 */
public final class CloudStandIn {

    /** Each request as "path?query body", in the order received. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final Map<String, String> feedByDevice = new HashMap<>();
    private final Map<String, String> keyByFeed = new HashMap<>();
    private final Map<String, JSONObject> bound = new LinkedHashMap<>();
    private final Map<String, JSONObject> scenes = new LinkedHashMap<>();
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    private int nextId = 1000;

    public CloudStandIn(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + "?" + query + " " + body);
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String reply;
        try {
            if (path.equals("/oauth/authorize")) {
                String redirect = params.get("redirect_uri");
                if (params.get("client_id") == null || redirect == null) {
                    send(exchange, 400, "client_id and redirect_uri are required");
                    return;
                }
                String state = params.getOrDefault("state", "");
                exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                        + "code=" + UUID.randomUUID() + "&state=" + URLEncoder.encode(state, "UTF-8"));
                send(exchange, 302, "");
                return;
            }
            reply = route(exchange, path, params, body);
        } catch (Exception e) {
            reply = failed(400, "bad request: " + e.getMessage());
        }
        send(exchange, 200, reply);
    }

    private String route(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if (path.equals("/validate/validateApp")) {
            return new JSONObject().put("code", 403).put("msg", "app " + params.get("client_id") + " is not licensed").toString();
        }
        if (path.equals("/endpoint")) {
            return ok(new JSONObject().put("body", body).put("params", exchange.getRequestURI().getRawQuery()));
        }
        String service = path.substring(path.lastIndexOf('/') + 1);
        boolean credentials = false;
        for (String header : new String[]{"accesstoken", "username", "pin", "tgt"}) {
            credentials |= exchange.getRequestHeaders().getFirst(header) != null;
        }
        if (!credentials) {
            return failed(1001, "no credentials");
        }
        if (service.equals("delScene")) {
            return scenes.remove(body) == null ? failed(3001, "unknown scene " + body) : ok(body);
        }
        JSONObject in = new JSONObject(body);
        switch (service) {
            case "activateSig": {
                String uuid = in.optString("product_uuid");
                String deviceId = in.optString("device_id");
                if (uuid.isEmpty() || deviceId.isEmpty()) {
                    return failed(2001, "product_uuid and device_id are required");
                }
                String feed = feedByDevice.computeIfAbsent(deviceId, d -> String.valueOf(nextId++));
                String key = UUID.randomUUID().toString().replace("-", "");
                keyByFeed.put(feed, key);
                return ok(new JSONObject().put("feed_id", feed).put("access_key", key)
                        .put("server_ip", "cloud-api.example:2001").put("aes_server_ip", "cloud-api.example:2002")
                        .put("joylink_server", "cloud-api.example:2003")
                        .put("c_idt", new JSONObject().put("feed_id", feed).put("product_uuid", uuid).put("device_id", deviceId)));
            }
            case "bind": {
                String feed = in.optString("feed_id");
                if (!in.optString("access_key").equals(keyByFeed.get(feed))) {
                    return failed(2002, "access key does not match feed " + feed);
                }
                JSONObject device = new JSONObject().put("feed_id", feed).put("bind_status", 0)
                        .put("device_name", in.optString("device_name")).put("product_uuid", in.optString("product_uuid"));
                bound.put(feed, device);
                return ok(device);
            }
            case "getBindStatus": {
                JSONArray feeds = in.getJSONArray("feed_id");
                JSONArray result = new JSONArray();
                for (int i = 0; i < feeds.length(); i++) {
                    String feed = feeds.getString(i);
                    result.put(new JSONObject().put("feed_id", feed).put("bind_status", bound.containsKey(feed) ? 1 : 0));
                }
                return ok(result);
            }
            case "getIftttDeviceList":
                return ok(new JSONArray(bound.values()));
            case "createScene": {
                String id = String.valueOf(nextId++);
                scenes.put(id, in.put("scene_id", id));
                return ok(new JSONObject().put("scene_id", id));
            }
            case "listScene":
                return ok(new JSONArray(scenes.values()));
            case "getSceneRecordList":
                return ok(new JSONArray(records.values()));
            case "getSceneRecordDetail": {
                JSONObject record = records.get(in.optString("record_id"));
                return record == null ? failed(3002, "unknown record") : ok(record);
            }
            default:
                break;
        }
        JSONObject scene = scenes.get(in.optString("scene_id"));
        if (scene == null) {
            return failed(3001, "unknown scene " + in.optString("scene_id"));
        }
        switch (service) {
            case "getSceneDetail":
                return ok(scene);
            case "updateScene":
                for (java.util.Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    scene.put(key, in.get(key));
                }
                return ok(scene);
            case "executeScene": {
                String id = String.valueOf(nextId++);
                records.put(id, new JSONObject().put("record_id", id).put("scene_id", scene.getString("scene_id"))
                        .put("state", "running").put("start_time", System.currentTimeMillis()));
                return ok(new JSONObject().put("record_id", id));
            }
            case "stopScene":
                for (JSONObject record : records.values()) {
                    if (record.getString("scene_id").equals(scene.getString("scene_id")) && record.getString("state").equals("running")) {
                        record.put("state", "stopped").put("stop_time", System.currentTimeMillis());
                        return ok(new JSONObject().put("record_id", record.getString("record_id")));
                    }
                }
                return failed(3003, "scene is not running");
            default:
                return failed(404, "unknown service " + service);
        }
    }

    private static String ok(Object result) throws Exception {
        return new JSONObject().put("status", 0).put("result", result).toString();
    }

    private static String failed(int code, String info) {
        try {
            return new JSONObject().put("status", code)
                    .put("error", new JSONObject().put("errorCode", code).put("errorInfo", info)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, code == 302 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
