// Stand-in server (see TurnoverServer): the TLS WebSocket (RFC 6455 handshake and text/ping/pong/close frames) that the
// app's WSRequestProvider talks to: login frame (type 3), an ack (type 1) for every request frame, pushes (type 2).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class WsServer {
    private final Api api;
    private final SSLServerSocket ss;
    private final Map<String, List<Conn>> conns = new ConcurrentHashMap<>();
    private final ExecutorService pushes = Executors.newSingleThreadExecutor(r -> daemon(r, "wss-push"));
    private volatile boolean closed;

    WsServer(Api api, SSLContext ctx, int port) throws IOException {
        this.api = api;
        ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ss.setWantClientAuth(true);
        daemon(() -> {
            while (!closed) {
                try {
                    SSLSocket s = (SSLSocket) ss.accept();
                    daemon(() -> serve(new Conn(s)), "wss-conn").start();
                } catch (IOException e) {
                    if (!closed) System.out.println("WSS accept failed: " + e);
                }
            }
        }, "wss-accept").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    int port() { return ss.getLocalPort(); }

    void close() {
        closed = true;
        try { ss.close(); } catch (IOException ignored) { }
        for (List<Conn> l : conns.values()) for (Conn c : l) c.close();
        pushes.shutdownNow();
    }

    // pushes one stored WSBodyContent to the phone's open, authenticated and online connections
    void push(String phone, String content) {
        pushes.submit(() -> {
            if (!api.isOnline(phone)) return;
            JsonArray data = new JsonArray();
            data.add(content);
            for (Conn c : conns.getOrDefault(phone, new CopyOnWriteArrayList<>())) {
                c.text(frame("/push-message", UUID.randomUUID().toString(), 2, 200, null, data));
                System.out.println("WSS push -> " + phone + " " + content.length() + " bytes");
            }
        });
    }

    // a newer login on another device makes older connections of that phone invalid (403)
    void kick(String phone, String device) {
        pushes.submit(() -> {
            for (Conn c : conns.getOrDefault(phone, new CopyOnWriteArrayList<>()))
                if (!device.equals(c.device)) {
                    c.authed = false;
                    conns.get(phone).remove(c);
                    c.text(frame("/login", UUID.randomUUID().toString(), 3, 403, "device replaced", new JsonArray()));
                    System.out.println("WSS " + phone + " device " + c.device + " replaced -> 403");
                }
        });
    }

    private static String frame(String uri, String id, int type, int code, String error, JsonArray data) {
        JsonObject r = new JsonObject(), h = new JsonObject();
        h.addProperty("uri", uri);
        h.addProperty("id", id);
        h.addProperty("type", type);
        h.addProperty("code", code);
        if (error != null) h.addProperty("error", error);
        r.add("response", h);
        r.add("data", data);
        return Api.GSON.toJson(r);
    }

    private void serve(Conn c) {
        try {
            c.s.startHandshake();
            try {
                c.s.getSession().getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                System.out.println("WSS refused: no client certificate");
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.s.getInputStream()));
            String line = readLine(in), key = null;
            for (String h; !(h = readLine(in)).isEmpty(); )
                if (h.toLowerCase().startsWith("sec-websocket-key:")) key = h.substring(18).trim();
            if (!line.startsWith("GET ") || key == null) {
                c.raw("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n");
                return;
            }
            String target = line.split(" ")[1];
            Map<String, String> q = TurnoverServer.query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            c.raw("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n");
            c.phone = q.get("id");
            c.device = q.get("deviceId");
            c.authed = api.deviceOk(c.phone, c.device);
            if (c.authed) {
                conns.computeIfAbsent(c.phone, k -> new CopyOnWriteArrayList<>()).add(c);
                api.presence(c.phone, true);
            }
            c.text(frame("/login", UUID.randomUUID().toString(), 3, c.authed ? 200 : 403, c.authed ? null : "device invalid", new JsonArray()));
            System.out.println("WSS connect " + target + " -> " + (c.authed ? 200 : 403));
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read();
                if (b0 < 0) break;
                int b1 = in.readUnsignedByte(), op = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = new byte[4], p = new byte[(int) len];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                in.readFully(p);
                for (int k = 0; k < p.length; k++) p[k] ^= mask[k & 3];
                if (op == 8) {
                    c.send(8, p.length >= 2 ? new byte[]{p[0], p[1]} : new byte[0]);
                    break;
                } else if (op == 9) {
                    c.send(10, p);
                } else if (op == 0 || op == 1 || op == 2) {
                    if (op != 0) msg.reset();
                    msg.write(p);
                    if ((b0 & 0x80) != 0 && msg.size() > 0) handle(c, new String(msg.toByteArray(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            if (!closed) System.out.println("WSS " + c.phone + " closed: " + e);
        } finally {
            if (c.phone != null && conns.containsKey(c.phone)) {
                conns.get(c.phone).remove(c);
                if (c.authed && conns.get(c.phone).isEmpty()) api.presence(c.phone, false);
            }
            c.close();
        }
    }

    private void handle(Conn c, String text) {
        String uri = "", id = "";
        int code = 200;
        String error = null;
        JsonArray out = new JsonArray();
        try {
            JsonObject req = JsonParser.parseString(text).getAsJsonObject(), head = req.getAsJsonObject("request");
            JsonObject data = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
            uri = Api.s(head, "uri");
            id = Api.s(head, "id");
            if (!c.authed) {
                code = 403;
                error = "login invalid";
            } else if ("/get-message".equals(uri)) {
                if (!c.phone.equals(Api.s(data, "receiver"))) {
                    code = 403;
                    error = "not your inbox";
                } else for (String m : api.inbox(c.phone, Api.strings(data, "readed"))) out.add(m);
            } else if ("/send-message".equals(uri)) {
                JsonObject body = body(data);
                if (body == null) {
                    code = 998;
                    error = "no prop/content";
                } else {
                    JsonObject content = body.getAsJsonObject("content");
                    String cid = Api.s(content, "id") != null ? Api.s(content, "id") : id, json = Api.GSON.toJson(content);
                    for (String to : api.deliver(Api.strings(body.getAsJsonObject("prop"), "receivers"), cid, json)) push(to, json);
                }
            } else if ("/user-online".equals(uri) || "/user-offline".equals(uri)) {
                api.presence(c.phone, uri.equals("/user-online"));
            } else {
                code = 997;
                error = "unknown uri " + uri;
            }
        } catch (RuntimeException e) {
            code = 998;
            error = "bad frame: " + e.getMessage();
        }
        c.text(frame(uri == null ? "" : uri, id == null ? "" : id, 1, code, error, out));
        System.out.println("WSS " + c.phone + " " + uri + " id=" + id + " -> " + code + (out.size() > 0 ? " (" + out.size() + " packages)" : ""));
    }

    // the object holding prop and content: data itself or one of its members
    private static JsonObject body(JsonObject data) {
        if (data.has("prop") && data.has("content")) return data;
        for (Map.Entry<String, JsonElement> e : data.entrySet())
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("prop") && e.getValue().getAsJsonObject().has("content"))
                return e.getValue().getAsJsonObject();
        return null;
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) throw new IOException("eof in handshake");
            if (ch != '\r') b.append((char) ch);
        }
        return b.toString();
    }

    private static class Conn {
        final SSLSocket s;
        volatile String phone, device;
        volatile boolean authed;

        Conn(SSLSocket s) { this.s = s; }

        synchronized void raw(String t) throws IOException {
            OutputStream out = s.getOutputStream();
            out.write(t.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        synchronized void send(int op, byte[] p) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (p.length < 126) f.write(p.length);
            else if (p.length < 65536) {
                f.write(126);
                f.write(p.length >> 8);
                f.write(p.length & 0xff);
            } else {
                f.write(127);
                for (int k = 7; k >= 0; k--) f.write((int) ((long) p.length >> (8 * k)) & 0xff);
            }
            f.write(p, 0, p.length);
            OutputStream out = s.getOutputStream();
            out.write(f.toByteArray());
            out.flush();
        }

        void text(String t) {
            try { send(1, t.getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { close(); }
        }

        void close() {
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
