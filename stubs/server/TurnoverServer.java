// Stand-in for the app's server, which does not exist here: the HTTP API of network/http/ApiService.kt, file upload
// and download, the certificate material for SecurityPolicy and (WsServer) the TLS WebSocket for messages, all held in
// memory. Runs on 127.0.0.1 only: `TurnoverServer <port>` (HTTP on port, WSS on port+1), or in-process via start(0).
// `TurnoverServer approve <port> <phone|classId>` is the operator's approval (pushed to the app as intent 13);
// `TurnoverServer reject <port> <classId>` is its rejection of a class, pushed the same way.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TurnoverServer {
    final Api api = new Api(this);
    final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> fileExt = new ConcurrentHashMap<>();
    Certs certs;
    WsServer ws;
    private HttpServer http;
    private ExecutorService pool;

    public synchronized int start(int port) throws Exception {
        certs = new Certs();
        ws = new WsServer(api, certs.serverContext, port == 0 ? 0 : port + 1);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        return getPort();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public int getWsPort() { return ws.port(); }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (ws != null) ws.close();
        http = null;
    }

    // the code that /sms/login last sent to this phone (what the phone's owner would read in the SMS), for tests
    public String smsCode(String phone) { return api.smsCode(phone); }

    String self() { return "127.0.0.1:" + getPort(); }

    private void serve(HttpExchange ex) throws IOException {
        long t0 = Api.clock();
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getRawPath(), who = "-";
        int code = 200, status = 200;
        try {
            byte[] in = readAll(ex.getRequestBody());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (m.equals("GET") && p.equals("/cert/data")) {
                reply(ex, 200, "application/x-pkcs12", certs.clientP12);
            } else if (m.equals("POST") && p.equals("/cert/key")) {
                reply(ex, 200, "text/plain; charset=utf-8", certs.clientPassword.getBytes(StandardCharsets.UTF_8));
            } else if (m.equals("GET") && p.startsWith("/filesystem/")) {
                String id = p.substring(12).replaceAll("_[12]x$", "");
                byte[] f = files.get(id);
                if (f == null) code = 404;
                reply(ex, code, f == null ? "text/plain" : mime(fileExt.get(id)), f == null ? new byte[0] : f);
            } else {
                JsonObject env = new JsonObject();
                JsonElement data;
                try {
                    String token = ex.getRequestHeaders().getFirst("token");
                    JsonObject body = new JsonObject();
                    if (m.equals("POST") && p.equals("/filesystem/upload")) {
                        data = upload(ex.getRequestHeaders().getFirst("Content-Type"), in);
                    } else {
                        if (in.length > 0) {
                            JsonObject raw = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            if (raw.has("appId") && raw.has("data") && raw.get("data").isJsonPrimitive()) {
                                if (raw.has("token")) token = raw.get("token").getAsString();
                                body = unwrap(raw.get("data").getAsString());
                            } else body = raw;
                        }
                        if (m.equals("POST") && p.equals("/filesystem/resolve")) data = resolve(body);
                        else if (m.equals("POST") && p.equals("/admin/approve")) data = api.approve(q.get("target"));
                        else if (m.equals("POST") && p.equals("/admin/reject")) data = api.reject(q.get("target"));
                        else data = api.handle(m, p, q, body, token);
                    }
                    who = api.who(token);
                    env.addProperty("status", 200);
                    env.addProperty("message", "ok");
                    env.addProperty("success", true);
                    env.add("data", data == null ? new JsonObject() : data);
                } catch (Api.Fail f) {
                    if (f.status == 404) code = 404;
                    status = f.status;
                    env.addProperty("status", f.status);
                    env.addProperty("message", f.getMessage());
                    env.addProperty("success", false);
                    if (f.data != null) env.add("data", f.data);
                }
                reply(ex, code, "application/json; charset=utf-8", Api.GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            code = 500;
            System.out.println("error in " + m + " " + p + ": " + e);
            try { reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            System.out.println("HTTP " + m + " " + p + " -> " + code + "/" + status + " caller=" + who + " " + (Api.clock() - t0) + "ms");
            ex.close();
        }
    }

    private static JsonObject unwrap(String data) {
        String s = data;
        if (!s.trim().startsWith("[") && !s.trim().startsWith("{")) s = new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        JsonElement e = JsonParser.parseString(s);
        if (e.isJsonArray()) e = JsonParser.parseString(e.getAsJsonArray().get(0).getAsString());
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private JsonElement upload(String type, byte[] in) {
        Map<String, byte[]> parts = multipart(type, in);
        if (!parts.containsKey("requestId") || !parts.containsKey("idx") || !parts.containsKey("file")) throw new Api.Fail(400, "missing part", null);
        String rid = new String(parts.get("requestId"), StandardCharsets.UTF_8);
        int idx = Integer.parseInt(new String(parts.get("idx"), StandardCharsets.UTF_8).trim());
        String name = rid + "_" + idx;
        blocks.put(name, parts.get("file"));
        JsonObject o = new JsonObject();
        o.addProperty("idx", idx);
        o.addProperty("blockName", name);
        return o;
    }

    private JsonElement resolve(JsonObject b) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        JsonArray list = b.has("blockList") ? b.getAsJsonArray("blockList") : new JsonArray();
        if (list.size() == 0) throw new Api.Fail(500, "no blocks", null);
        for (JsonElement e : list) {
            byte[] part = blocks.get(e.getAsString());
            if (part == null) throw new Api.Fail(500, "block missing: " + e.getAsString(), null);
            all.write(part);
        }
        for (JsonElement e : list) blocks.remove(e.getAsString());
        String id = api.oid();
        files.put(id, all.toByteArray());
        fileExt.put(id, b.has("ext") ? b.get("ext").getAsString() : "");
        JsonObject orig = new JsonObject(), o = new JsonObject();
        orig.addProperty("downloadUrl", "http://" + self() + "/filesystem/" + id);
        o.add("original", orig);
        return o;
    }

    private static Map<String, byte[]> multipart(String type, byte[] in) {
        Map<String, byte[]> parts = new HashMap<>();
        int bi = type == null ? -1 : type.indexOf("boundary=");
        if (bi < 0) return parts;
        byte[] delim = ("--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(in, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < in.length && in[start] == '-' && in[start + 1] == '-') break;
            int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(in, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(in, start, headEnd - start, StandardCharsets.UTF_8);
            int ni = head.indexOf("name=\"");
            if (ni >= 0) {
                String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
                int end = next - 2;
                byte[] v = new byte[Math.max(0, end - headEnd - 4)];
                System.arraycopy(in, headEnd + 4, v, 0, v.length);
                parts.put(name, v);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String mime(String ext) {
        String e = ext == null ? "" : ext.toLowerCase();
        if (e.equals("jpg") || e.equals("jpeg")) return "image/jpeg";
        if (e.equals("png") || e.equals("gif")) return "image/" + e;
        if (e.equals("mp4")) return "video/mp4";
        if (e.equals("amr")) return "audio/amr";
        return "application/octet-stream";
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && (args[0].equals("approve") || args[0].equals("reject"))) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.parseInt(args[1])
                    + "/admin/" + args[0] + "?target=" + URLEncoder.encode(args[2], "UTF-8")).openConnection();
            c.setRequestMethod("POST");
            String out = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            System.out.println(out);
            System.exit(JsonParser.parseString(out).getAsJsonObject().get("success").getAsBoolean() ? 0 : 1);
        }
        if (args.length != 1) {
            System.err.println("usage: TurnoverServer <port> | TurnoverServer approve <port> <phone|classId> | TurnoverServer reject <port> <classId>");
            System.exit(2);
        }
        TurnoverServer s = new TurnoverServer();
        s.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Turnover stand-in server: http://" + s.self() + "/ , wss://localhost:" + s.getWsPort() + "/");
    }
}
