// Stand-in for the app's JSON-over-HTTP API server, which can't be had here: a small working
// replacement that serves the data of a JSON file (sample-data.json beside this folder) on
// 127.0.0.1, keeps the read marks it is sent while it runs, and answers each path in the form the
// app reads ({"success": "OK" or "NG", "result": ...}).
// Run: java -cp <test classes>:<org.json> apistub.ApiServer sample-data.json [port, 0 for a free one]
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

public class ApiServer {

    private final JSONObject data;
    private HttpServer server;

    /** data: module switches, push, menu, survey, autocomplete, coupon and gps, as in sample-data.json. */
    public ApiServer(JSONObject data) {
        this.data = data;
    }

    public static JSONObject load(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        ApiServer apiServer = new ApiServer(load(new File(args[0])));
        System.out.println(apiServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }

    /** Listens on 127.0.0.1 at the port given (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "ApiServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object result = answer(exchange.getRequestURI().getPath(), new JSONObject(body.isEmpty() ? "{}" : body));
            text = new JSONObject().put("success", result == null ? "NG" : "OK")
                    .put("result", result == null ? JSONObject.NULL : result).toString();
        } catch (Exception e) {
            text = "{\"success\":\"NG\",\"result\":null}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The result for a path, or null for a request that fails
    private synchronized Object answer(String path, JSONObject request) throws Exception {
        if (path.equals("/mobile/initial/getservertime")) {
            return request.optString("hash").isEmpty() ? null : new JSONObject().put("time",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        if (request.optString("key").isEmpty()) {
            return null;
        }
        switch (path) {
            case "/mobile/initial/register":
                return data.getJSONObject("modules");
            case "/mobile/push/getall":
                return data.getJSONArray("push");
            case "/mobile/push/setread":
                return setRead(request.getJSONObject("data").getInt("id"));
            case "/mobile/menu/getall":
                return data.getJSONObject("menu");
            case "/mobile/survey/getall":
                return data.getJSONObject("survey");
            case "/mobile/autocomplete/getall":
                return data.getJSONArray("autocomplete");
            case "/mobile/coupon/getall":
                return data.getJSONObject("coupon");
            case "/mobile/gps/getall":
                return data.getJSONArray("gps");
            default:
                return null;
        }
    }

    private Object setRead(int id) throws Exception {
        JSONArray push = data.getJSONArray("push");
        for (int i = 0; i < push.length(); i++) {
            if (push.getJSONObject(i).getInt("id") == id) {
                push.getJSONObject(i).put("status", 1);
                return new JSONObject().put("id", id);
            }
        }
        return null;
    }
}
