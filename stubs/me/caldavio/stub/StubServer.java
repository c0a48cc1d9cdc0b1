/*
 * STAND-IN, not part of the library: a small in-memory replacement for the service that the
 * library talks to (see README). One port serves the HTTP calls and the thread sockets; partners
 * come from a JSON data file. Start alone: StubServer [port] [partners file].
 */
package me.caldavio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoWSD;

public class StubServer extends NanoWSD {

    /** One user as the service holds it. */
    public static class UserRecord {
        public String deviceToken;
        /** Special params per partner id. */
        public final Map<Integer, Map<String, String>> params = new HashMap<>();
    }

    /** One thread of a user with a partner. */
    public static class ThreadRecord {
        public String userId;
        public int partnerId;
        public final List<JsonObject> messages = new ArrayList<>();
        public final List<String> techInfo = new ArrayList<>();
        public final List<WebSocket> sockets = new ArrayList<>();
    }

    public final Map<String, JsonObject> partners = new HashMap<>();
    public final Map<String, UserRecord> users = new HashMap<>();
    public final Map<String, byte[]> avatars = new HashMap<>();
    public final Map<Integer, ThreadRecord> threads = new HashMap<>();
    /** Rate usages as posted, each with "partner" and "user" added. */
    public final List<Map<String, String>> rateUsages = new ArrayList<>();
    private int nextUser = 1, nextThread = 1, nextMessage = 1;

    public StubServer(int port, String partnersFile) throws IOException {
        super("127.0.0.1", port);
        String json = new String(Files.readAllBytes(Paths.get(partnersFile)), StandardCharsets.UTF_8);
        for (JsonElement p : new JsonParser().parse(json).getAsJsonArray())
            partners.put(p.getAsJsonObject().get("api_key").getAsString(), p.getAsJsonObject());
        start(0, true);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/partners.json");
        System.out.println("stub service on http://127.0.0.1:" + s.getListeningPort() + "/");
        java.lang.Thread.currentThread().join();
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession session) {
        String path = session.getUri();
        String method = session.getMethod().name();
        String userId = session.getHeaders().get("user-id");
        Matcher m;
        try {
            byte[] body = readBody(session);
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            if (method.equals("POST") && path.equals("/caldavio-server/rest/users/")) {
                String id = "user" + nextUser++;
                UserRecord u = new UserRecord();
                u.deviceToken = form.get("device_token");
                users.put(id, u);
                return json(method, path, "registered " + id + ", token " + u.deviceToken, "{\"id\":\"" + id + "\"}");
            }
            if ((m = match("/caldavio-server/rest/users/([^/]+)/device-token/", path)) != null && users.containsKey(m.group(1))) {
                users.get(m.group(1)).deviceToken = form.get("device_token");
                return json(method, path, "token " + form.get("device_token"), "{}");
            }
            if (method.equals("POST") && path.equals("/caldavio-server/rest/companies/validate/")) {
                JsonObject p = partners.get(form.get("api_key"));
                if (p == null)
                    return answer(Response.Status.FORBIDDEN, method, path, "unknown key " + form.get("api_key"), "{}");
                JsonObject res = new JsonObject();
                res.add("id", p.get("id"));
                res.add("rate", p.get("rate"));
                return json(method, path, "partner " + p.get("id") + " for " + form.get("app_name"), res.toString());
            }
            if ((m = match("/caldavio-server/rest/users/([^/]+)/companies/(\\d+)/threads/", path)) != null) {
                int pid = Integer.parseInt(m.group(2));
                for (Map.Entry<Integer, ThreadRecord> t : threads.entrySet())
                    if (t.getValue().userId.equals(m.group(1)) && t.getValue().partnerId == pid)
                        return json(method, path, "thread " + t.getKey(), "{\"id\":" + t.getKey() + "}");
                ThreadRecord t = new ThreadRecord();
                t.userId = m.group(1);
                t.partnerId = pid;
                threads.put(nextThread, t);
                return json(method, path, "new thread " + nextThread, "{\"id\":" + nextThread++ + "}");
            }
            if ((m = match("/caldavio-server/rest/threads/(\\d+)/messages/", path)) != null && threadOf(m) != null) {
                JsonArray a = new JsonArray();
                for (JsonObject msg : threadOf(m).messages)
                    a.add(msg);
                return json(method, path, a.size() + " messages", a.toString());
            }
            if ((m = match("/caldavio-server/rest/users/([^/]+)/avatar/", path)) != null) {
                if (method.equals("GET")) {
                    byte[] png = avatars.get(m.group(1));
                    if (png == null)
                        return answer(Response.Status.NOT_FOUND, method, path, "no avatar", "{}");
                    System.out.println(method + " " + path + " -> " + png.length + " bytes");
                    return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
                }
                byte[] png = multipartFile(body, session.getHeaders().get("content-type"));
                avatars.put(m.group(1), png);
                return json(method, path, "avatar of " + png.length + " bytes", "{}");
            }
            if ((m = match("/caldavio-server/rest/users/([^/]+)/companies/(\\d+)/spec-params/", path)) != null && users.containsKey(m.group(1))) {
                users.get(m.group(1)).params.put(Integer.parseInt(m.group(2)), form);
                return json(method, path, "params " + form, "{}");
            }
            if ((m = match("/caldavio-server/stats/companies/(\\d+)/stars-use/", path)) != null) {
                form.put("partner", m.group(1));
                form.put("user", userId);
                rateUsages.add(form);
                return json(method, path, "usage " + form, "{}");
            }
            if ((m = match("/caldavio-server/operator/threads/(\\d+)/messages/", path)) != null && threadOf(m) != null) {
                ThreadRecord t = threadOf(m);
                for (JsonObject msg : t.messages)
                    if (!msg.get("sender_id").getAsString().equals("operator")) {
                        msg.addProperty("status", 2);
                        broadcast(t, msg);
                    }
                broadcast(t, store(t, "operator", "operator", "", form.get("text")));
                return json(method, path, "operator answered", "{}");
            }
        } catch (Exception e) {
            return answer(Response.Status.BAD_REQUEST, method, path, e.toString(), "{}");
        }
        return answer(Response.Status.NOT_FOUND, method, path, "no such call", "{}");
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        final Matcher m = match("/caldavio-server/ws/threads/(\\d+)/", handshake.getUri());
        final String userId = handshake.getHeaders().get("user-id");
        return new WebSocket(handshake) {
            ThreadRecord thread;

            @Override
            protected void onOpen() {
                synchronized (StubServer.this) {
                    thread = m == null ? null : threadOf(m);
                    System.out.println("WS " + handshake.getUri() + " -> " + (thread == null ? "no such thread" : "open for " + userId));
                    if (thread != null)
                        thread.sockets.add(this);
                }
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                synchronized (StubServer.this) {
                    if (thread != null)
                        thread.sockets.remove(this);
                }
            }

            @Override
            protected void onMessage(WebSocketFrame frame) {
                synchronized (StubServer.this) {
                    if (thread == null)
                        return;
                    JsonObject in = new JsonParser().parse(frame.getTextPayload()).getAsJsonObject();
                    if (in.has("tech_info"))
                        thread.techInfo.add(in.get("tech_info").getAsString());
                    JsonObject msg = store(thread, "user", userId, in.get("tmpid").getAsString(), in.get("text").getAsString());
                    System.out.println("WS message " + msg);
                    broadcast(thread, msg);
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException e) {
            }
        };
    }

    private JsonObject store(ThreadRecord t, String sender, String senderId, String tmpid, String text) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject msg = new JsonObject();
        msg.addProperty("id", nextMessage++);
        msg.addProperty("tmpid", tmpid);
        msg.addProperty("text", text);
        msg.addProperty("sender", sender);
        msg.addProperty("sender_id", senderId);
        msg.addProperty("timestamp", df.format(new Date()));
        msg.addProperty("status", 1);
        t.messages.add(msg);
        return msg;
    }

    private static void broadcast(ThreadRecord t, JsonObject msg) {
        for (WebSocket ws : new ArrayList<>(t.sockets)) {
            try {
                ws.send(msg.toString());
            } catch (IOException e) {
                t.sockets.remove(ws);
            }
        }
    }

    private ThreadRecord threadOf(Matcher m) {
        return threads.get(Integer.parseInt(m.group(1)));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(session.getInputStream()).readFully(body);
        return body;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** The content of the only part of a multipart body. */
    private static byte[] multipartFile(byte[] body, String contentType) {
        byte[] delimiter = ("--" + contentType.replaceFirst(".*boundary=", "")).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), indexOf(body, delimiter, 0)) + 4;
        int end = indexOf(body, delimiter, start) - 2;
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        throw new IllegalArgumentException("malformed multipart body");
    }

    private static Response json(String method, String path, String note, String json) {
        return answer(Response.Status.OK, method, path, note, json);
    }

    private static Response answer(Response.Status status, String method, String path, String note, String json) {
        System.out.println(method + " " + path + " -> " + status.getRequestStatus() + " " + note);
        return newFixedLengthResponse(status, "application/json", json);
    }
}
