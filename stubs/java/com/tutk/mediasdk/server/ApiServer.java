/*
 * Stand-in for the app's REST server (ApiHelp.MAIN_URL, system property mediasdk.server) and for
 * the TPNS push server (TPNSManager.FOREIGN_PUSH, system property mediasdk.push = <url>/tpns?).
 * Everything (accounts, friends, history, pictures, verification codes, push calls) is kept in
 * memory and lost when it stops. Verification codes are not mailed: send_sms prints
 * "send_sms <email> code <code>" to System.out.
 * Start: java -cp <classes> com.tutk.mediasdk.server.ApiServer [port]   (default 8080, 127.0.0.1)
 *        or in-process: ApiServer s = ApiServer.start(0); s.url(); ... s.stop();
 */
package com.tutk.mediasdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static class Account {
        int id;
        String uid, email, password, nickname, token, uuid = "", picurl = "";
        final Map<String, Friend> friends = new LinkedHashMap<>();   // by friend's UID
        final Map<String, String[]> history = new LinkedHashMap<>(); // by startTime
    }

    private static class Friend {
        int id;
        String accountId, uid, nickname, picurl = "";
    }

    private static class Part {
        String filename;
        byte[] data;
    }

    private static class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<Integer, Account> byId = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final List<Map<String, String>> tpns = new ArrayList<>();
    private String version = "2.0.10";
    private int nextRow = 1;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ApiServer listening on " + s.url() + " (push: " + s.url() + "/tpns?)");
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The Android version the server announces (api/version). */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** The last verification code sent to this email, or null. */
    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    /** The query parameters of every /tpns call so far, in order. */
    public synchronized List<Map<String, String>> tpnsCalls() {
        return new ArrayList<>(tpns);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            while (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.equals("/tpns")) {
                synchronized (this) {
                    tpns.add(parse(ex.getRequestURI().getRawQuery(), false));
                }
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] picture;
            synchronized (this) {
                picture = pictures.get(path);
            }
            if (picture != null) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", picture);
                return;
            }
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), true);
            Map<String, String> form = new HashMap<>();
            Map<String, Part> parts = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
                for (Map.Entry<String, Part> e : parts.entrySet()) {
                    form.put(e.getKey(), new String(e.getValue().data, StandardCharsets.UTF_8));
                }
            } else if (ex.getRequestMethod().equals("POST")) {
                form = parse(new String(body, StandardCharsets.ISO_8859_1), true);
            }
            String[] seg = path.substring(1).split("/");
            String json;
            try {
                synchronized (this) {
                    json = api(seg, query, form, parts);
                }
            } catch (Fail f) {
                json = "{\"code\":" + f.code + ",\"msg\":" + str(f.getMessage()) + "}";
            }
            if (json == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Answers one REST call with its JSON, or null for an unknown path. */
    private String api(String[] seg, Map<String, String> q, Map<String, String> f, Map<String, Part> parts) throws Fail {
        String op = seg.length >= 2 ? seg[0] + "/" + seg[1] : "";
        String arg = seg.length >= 3 ? seg[2] : "";
        Account a;
        switch (op) {
            case "api/version":
                return "{\"code\":1,\"data\":{\"android\":" + str(version) + "}}";
            case "account/send_sms": {
                String email = need(q, "email");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                System.out.println("send_sms " + email + " code " + code);
                return ok();
            }
            case "account/register": {
                String email = need(f, "email"), password = need(f, "password");
                if (byEmail.containsKey(email)) {
                    throw new Fail(-1102, "account already registered");
                }
                checkCode(email, f.get("code"));
                a = new Account();
                do {
                    a.id = 100000 + random.nextInt(900000);
                } while (byId.containsKey(a.id));
                StringBuilder uid = new StringBuilder();
                while (uid.length() < 20) {
                    uid.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
                }
                a.uid = uid.toString();
                a.email = email;
                a.password = password;
                a.nickname = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
                byEmail.put(email, a);
                byId.put(a.id, a);
                return ok();
            }
            case "account/login": {
                a = byEmail.get(need(f, "email"));
                if (a == null) {
                    throw new Fail(-1107, "account not exist");
                }
                if (!a.password.equals(f.get("password"))) {
                    throw new Fail(-1108, "password error");
                }
                String last = a.uuid;
                a.uuid = f.getOrDefault("uuid", "");
                a.token = UUID.randomUUID().toString().replace("-", "");
                return "{\"code\":1,\"msg\":{\"account_id\":" + a.id + ",\"accountUID\":" + str(a.uid)
                        + ",\"email\":" + str(a.email) + ",\"nickname\":" + str(a.nickname)
                        + ",\"token\":" + str(a.token) + ",\"uuid\":" + str(last) + "}}";
            }
            case "account/forget_password": {
                a = byEmail.get(need(f, "email"));
                if (a == null) {
                    throw new Fail(-1107, "account not exist");
                }
                String newPassword = need(f, "newpw");
                checkCode(a.email, f.get("code"));
                a.password = newPassword;
                return ok();
            }
            case "account/loginout":
                for (Account each : byId.values()) {
                    if (each.uid.equals(arg)) {
                        each.token = null;
                    }
                }
                return ok();
            case "account/set_password":
                a = auth(q, null);
                if (!a.password.equals(f.get("oldpw"))) {
                    throw new Fail(-1108, "old password error");
                }
                a.password = need(f, "newpw");
                return ok();
            case "account/getuid": {
                auth(q, null);
                Account other = byId.get(num(arg));
                if (other == null) {
                    throw new Fail(-1107, "account not exist");
                }
                return "{\"code\":1,\"msg\":{\"UID\":" + str(other.uid) + "}}";
            }
            case "account/getfriend": {
                a = auth(q, arg);
                StringBuilder sb = new StringBuilder("{\"code\":1,\"info\":[");
                for (Friend fr : a.friends.values()) {
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(fr.id)
                            .append(",\"friend_account_id\":").append(str(fr.accountId))
                            .append(",\"friendUID\":").append(str(fr.uid))
                            .append(",\"nickname\":").append(str(fr.nickname))
                            .append(",\"picurl\":").append(str(fr.picurl)).append('}');
                }
                return sb.append("]}").toString();
            }
            case "account/addfriend": {
                a = auth(q, f.get("account_id"));
                Account other = byId.get(num(need(f, "friend_account_id")));
                if (other == null) {
                    throw new Fail(-1107, "account not exist");
                }
                if (a.friends.containsKey(other.uid)) {
                    throw new Fail(-1103, "friend already exist");
                }
                Friend fr = new Friend();
                fr.id = nextRow++;
                fr.accountId = String.valueOf(other.id);
                fr.uid = other.uid;
                fr.nickname = f.getOrDefault("nickname", other.nickname);
                a.friends.put(fr.uid, fr);
                return "{\"code\":1,\"msg\":\"ok\",\"friendUID\":" + str(fr.uid) + "}";
            }
            case "account/updatefriend": {
                a = auth(q, f.get("account_id"));
                String friendId = need(f, "friend_account_id");
                if (!byId.containsKey(num(friendId))) {
                    throw new Fail(-1107, "account not exist");
                }
                for (Friend fr : a.friends.values()) {
                    if (fr.accountId.equals(friendId)) {
                        fr.nickname = need(f, "nickname");
                        return ok();
                    }
                }
                throw new Fail(-1109, "friend not exist");
            }
            case "account/deletefriend":
                auth(q, f.get("account_id")).friends.remove(need(f, "friendUID"));
                return ok();
            case "account/updateaccount":
                auth(q, f.get("account_id")).nickname = need(f, "nickname");
                return ok();
            case "account/getpic":
                return "{\"code\":1,\"msg\":{\"url\":" + str(auth(q, arg).picurl) + "}}";
            case "account/getfriendpic": {
                Friend fr = auth(q, arg).friends.get(need(f, "friendUID"));
                return "{\"code\":1,\"msg\":{\"url\":" + str(fr == null ? "" : fr.picurl) + "}}";
            }
            case "account/uppic":
                a = auth(q, arg);
                a.picurl = store(a, "self", parts.get("pic"));
                return "{\"code\":1,\"msg\":\"ok\",\"picurl\":" + str(a.picurl) + "}";
            case "account/friendpic": {
                a = auth(q, arg);
                String friendUID = need(f, "friendUID");
                String url = store(a, friendUID, parts.get("pic"));
                Friend fr = a.friends.get(friendUID);
                if (fr != null) {
                    fr.picurl = url;
                }
                return "{\"code\":1,\"msg\":\"ok\",\"picurl\":" + str(url) + "}";
            }
            case "account/addhistory": {
                a = auth(q, f.get("account_id"));
                String start = String.valueOf(lng(need(f, "startTime")));
                String during = String.valueOf(lng(f.getOrDefault("duringTime", "0")));
                String info = f.get("meetingInfo");
                a.history.put(start, new String[]{start, during, String.valueOf(num(f.getOrDefault("answerType", "0"))),
                        String.valueOf("1".equals(f.get("callType"))), info == null || info.isEmpty() ? "{}" : info});
                return ok();
            }
            case "account/gethistory": {
                a = auth(q, arg);
                StringBuilder sb = new StringBuilder("{\"code\":1,\"info\":[");
                for (String[] h : a.history.values()) {
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                            .append("{\"mettingInfo\":").append(str(h[4]))
                            .append(",\"startTime\":").append(str(h[0]))
                            .append(",\"Answer\":").append(h[2])
                            .append(",\"duringTime\":").append(str(h[1]))
                            .append(",\"calltype\":").append(h[3]).append('}');
                }
                return sb.append("]}").toString();
            }
            case "account/deletehistory":
                a = auth(q, f.get("account_id"));
                for (String start : need(f, "startTime").split(",")) {
                    a.history.remove(start.trim());
                }
                return ok();
            default:
                return null;
        }
    }

    /** The account that email + token belong to; accountId (when given) must be its id. */
    private Account auth(Map<String, String> q, String accountId) throws Fail {
        Account a = byEmail.get(q.get("email"));
        if (a == null || a.token == null || !a.token.equals(q.get("token"))
                || (accountId != null && num(accountId) != a.id)) {
            throw new Fail(-1110, "token error");
        }
        return a;
    }

    private void checkCode(String email, String code) throws Fail {
        if (code == null || !code.equals(codes.get(email))) {
            throw new Fail(-1104, "verification code error");
        }
        codes.remove(email);
    }

    private String store(Account a, String name, Part pic) throws Fail {
        if (pic == null || pic.data.length == 0) {
            throw new Fail(-1106, "pic missing");
        }
        String fn = pic.filename == null ? "" : pic.filename.toLowerCase();
        String ext = fn.endsWith(".png") ? ".png" : fn.endsWith(".jpeg") ? ".jpeg" : ".jpg";
        String url = "/media/" + a.id + "/" + name + "_" + (nextRow++) + ext;
        pictures.put(url, pic.data);
        return url;
    }

    private static String need(Map<String, String> m, String key) throws Fail {
        String v = m.get(key);
        if (v == null || v.isEmpty()) {
            throw new Fail(-1106, key + " missing");
        }
        return v;
    }

    private static int num(String s) throws Fail {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(-1106, "bad number " + s);
        }
    }

    private static long lng(String s) throws Fail {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(-1106, "bad number " + s);
        }
    }

    private static String ok() {
        return "{\"code\":1,\"msg\":\"ok\"}";
    }

    /** A JSON string literal. */
    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Splits a=b&c=d; form decoding turns '+' into a space, otherwise only %XX is decoded. */
    private static Map<String, String> parse(String raw, boolean form) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            if (!form) {
                k = k.replace("+", "%2B");
                v = v.replace("+", "%2B");
            }
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** multipart/form-data: name -> part (file name, bytes). */
    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter may start the body without the leading CRLF
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos < 0) {
            return parts;
        }
        pos += boundary.length() + 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, end, pos);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Part part = new Part();
            part.filename = param(headers, "filename");
            part.data = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
            String name = param(headers, "name");
            if (name != null) {
                parts.put(name, part);
            }
            pos = next + delim.length;
        }
        return parts;
    }

    /** A quoted parameter (name="...") of the Content-Disposition header. */
    private static String param(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) {
                    String v = item.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
