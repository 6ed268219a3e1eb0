/*
 * Stand-in for the app maker's policy server behind R.string.POLICY_URL, which can't be had:
 * a small JDK HTTP server on loopback that answers the FD0312 directive from its data file,
 * stubs/policy/protocols.json, read anew for each request.
 */
package policy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public class PolicyServer {
    /** The port that R.string.POLICY_URL names. */
    public static final int PORT = 18312;
    private static final String DATA = "stubs/policy/protocols.json";
    private static int seqno;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("policy server on http://127.0.0.1:" + PORT + "/policy");
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/policy", PolicyServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers the form body's directives=[{"api":"FD0312","params":{...}}]. */
    private static String answer(String form) throws Exception {
        String directives = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("directives=")) {
                directives = URLDecoder.decode(pair.substring("directives=".length()), "UTF-8");
            }
        }
        JSONObject directive = new JSONArray(directives).getJSONObject(0);
        String api = directive.getString("api");
        if (!"FD0312".equals(api)) {
            throw new IllegalArgumentException("unknown api " + api);
        }
        JSONObject params = directive.getJSONObject("params");
        JSONArray records = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        JSONArray found = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            boolean matches = true;
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = params.getString(key);
                if (!value.isEmpty() && record.has(key) && !value.equals(record.getString(key))) {
                    matches = false;
                }
            }
            if (!matches) {
                continue;
            }
            if (!"Y".equals(params.optString("ISHTML"))) {
                record.remove("HTML");
            }
            found.put(record);
        }
        JSONObject data = new JSONObject().put("DATA", found).put("COUNT", found.length()).put("CODE", "0");
        return new JSONArray().put(new JSONObject().put("result", "success").put("api", api).put("msg", "")
                .put("timestamp", System.currentTimeMillis()).put("seqno", String.valueOf(++seqno))
                .put("data", data)).toString();
    }
}
