// Stand-in for the app's server (the maker's server can't be had): a small JDK-only HTTP server.
// Start: java stubs/server/server/ServerStub.java <port> [dataDir]   (dataDir default stubs/server/data)
// Tests: server.ServerStub.start(port, dataDir) returns the running HttpServer.
// It serves the question-bank version and delete list (tiku50.json), the change list (tikuupdate50.json),
// the syllabus tree (dagang.txt: cid|fid|tag|title|content), question images for the img3. host (images/),
// and keeps posted notes, error reports and answer uploads in memory, answering from them.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerStub {
    /** DES key shared with the app's MessageEncryptor. */
    static final String KEY = "solnerel";
    static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Posted notes: id, quesid, userid, uname, content, time, level, sex, type. */
    public static final List<Map<String, String>> NOTES = Collections.synchronizedList(new ArrayList<>());
    /** Error reports: quesid, content, contact. */
    public static final List<Map<String, String>> REPORTS = Collections.synchronizedList(new ArrayList<>());
    /** Answer uploads: account (decrypted message header), content (decoded answers). */
    public static final List<Map<String, String>> UPLOADS = Collections.synchronizedList(new ArrayList<>());
    static int nextNoteId = 1;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("ServerStub listening on port " + args[0]);
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, dataDir);
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            ex.close();
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File dataDir) throws Exception {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith("img3.")) {
            File f = new File(new File(dataDir, "images"), path);
            if (path.contains("..") || !f.isFile()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
            }
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if (!path.equals("/api/PostUserData")) {
            q.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String out;
        switch (path) {
            case "/zydata/tikudel/tiku50.htm":
                out = read(dataDir, "tiku50.json");
                break;
            case "/zydata/tikuupdate/tiku50.htm":
                out = read(dataDir, "tikuupdate50.json");
                break;
            case "/api/DagangList":
                out = dagang(read(dataDir, "dagang.txt"), q.getOrDefault("fatherid", "0"));
                break;
            case "/api/GetBijiData": {
                Set<String> ids = new LinkedHashSet<>();
                synchronized (NOTES) {
                    for (Map<String, String> n : NOTES) {
                        if (n.get("userid").equals(q.get("userid"))) ids.add("\"" + n.get("quesid") + "\"");
                    }
                }
                out = "[" + String.join(",", ids) + "]";
                break;
            }
            case "/api/GetReplyData":
            case "/api/GetReplyDataNew":
                out = replies(q);
                break;
            case "/api/PostReply":
                if (q.getOrDefault("content", "").isEmpty()) {
                    out = result(0, "内容不能为空！");
                } else {
                    Map<String, String> n = new HashMap<>();
                    synchronized (NOTES) {
                        n.put("id", "" + nextNoteId++);
                        n.put("quesid", "" + Integer.parseInt(q.getOrDefault("quesid", "0")));
                        n.put("userid", "" + Integer.parseInt(q.getOrDefault("userid", "0")));
                        n.put("uname", q.getOrDefault("uname", ""));
                        n.put("content", q.get("content"));
                        n.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                        n.put("level", "" + Integer.parseInt(q.getOrDefault("level", "1")));
                        n.put("sex", "" + Integer.parseInt(q.getOrDefault("sex", "1")));
                        n.put("type", "1");
                        NOTES.add(n);
                    }
                    out = result(1, "笔记发表成功！");
                }
                break;
            case "/api/PostJiucuo":
                if (q.getOrDefault("content", "").isEmpty()) {
                    out = result(0, "内容不能为空！");
                } else {
                    Map<String, String> r = new HashMap<>();
                    r.put("quesid", q.getOrDefault("quesid", "0"));
                    r.put("content", q.get("content"));
                    r.put("contact", q.getOrDefault("contact", ""));
                    REPORTS.add(r);
                    out = result(1, "已收到第" + r.get("quesid") + "题的纠错，共" + REPORTS.size() + "条，谢谢！");
                }
                break;
            case "/api/DelTopic":
            case "/api/DelALL": {
                int removed = 0;
                synchronized (NOTES) {
                    Map<String, String> note = null;
                    for (Map<String, String> n : NOTES) {
                        if (n.get("id").equals(q.get("id"))) note = n;
                    }
                    if (note != null) {
                        String uid = note.get("userid");
                        for (int i = NOTES.size() - 1; i >= 0; i--) {
                            Map<String, String> n = NOTES.get(i);
                            if (n == note || (path.equals("/api/DelALL") && n.get("userid").equals(uid))) {
                                NOTES.remove(i);
                                removed++;
                            }
                        }
                    }
                }
                out = removed == 0 ? result(0, "笔记不存在！") : result(1, "已删除" + removed + "条笔记！");
                break;
            }
            case "/api/PostUserData": {
                String account = decrypt(ex.getRequestHeaders().getFirst("message"));
                // multipart body: one part whose value is the URL-encoded answer string
                String text = new String(body, StandardCharsets.ISO_8859_1);
                int start = text.indexOf("\r\n\r\n") + 4;
                int end = text.indexOf("\r\n--", start);
                String content = URLDecoder.decode(text.substring(start, end), "UTF-8");
                Map<String, String> u = new HashMap<>();
                u.put("account", account);
                u.put("content", content);
                UPLOADS.add(u);
                int answers = 0;
                for (String table : content.split("\\^")) {
                    if (!table.startsWith("uddata@")) answers += table.split(",").length;
                }
                out = "{\"Result\":\"" + esc(account.split("\\|")[0]) + "：已提交" + answers + "条答题记录！\"}";
                break;
            }
            default:
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
    }

    /** Notes of one question: the asking user's own notes first, then the others', each newest first; paged. */
    static String replies(Map<String, String> q) {
        List<Map<String, String>> own = new ArrayList<>(), others = new ArrayList<>();
        synchronized (NOTES) {
            for (Map<String, String> n : NOTES) {
                if (!n.get("quesid").equals(q.get("quesid"))) continue;
                (n.get("userid").equals(q.get("userid")) ? own : others).add(0, n);
            }
        }
        own.addAll(others);
        int num = Integer.parseInt(q.getOrDefault("itemnum", "10"));
        int from = Integer.parseInt(q.getOrDefault("pageid", "0")) * num;
        List<String> items = new ArrayList<>();
        for (int i = from; i < own.size() && i < from + num; i++) {
            Map<String, String> n = own.get(i);
            items.add("{\"id\":" + n.get("id") + ",\"userid\":" + n.get("userid") + ",\"uname\":\"" + esc(n.get("uname"))
                    + "\",\"content\":\"" + esc(n.get("content")) + "\",\"time\":\"" + n.get("time") + "\",\"level\":"
                    + n.get("level") + ",\"sex\":" + n.get("sex") + ",\"type\":" + n.get("type") + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    /** Syllabus entries below fatherid (all of them for 0) as [{"cid","fid","tag","title","content"}]. */
    static String dagang(String data, String fatherid) {
        List<String[]> rows = new ArrayList<>();
        for (String line : data.split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split("\\|", 5));
        }
        Set<String> under = new LinkedHashSet<>();
        under.add(fatherid);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (String[] r : rows) {
                if (under.contains(r[1]) && under.add(r[0])) grew = true;
            }
        }
        List<String> items = new ArrayList<>();
        for (String[] r : rows) {
            if (under.contains(r[1])) {
                items.add("{\"cid\":" + r[0] + ",\"fid\":" + r[1] + ",\"tag\":" + r[2] + ",\"title\":\"" + esc(r[3])
                        + "\",\"content\":\"" + esc(r[4]) + "\"}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    /** The app's MessageEncryptor in reverse: hex -> DES/CBC/PKCS5Padding -> UTF-8 text. */
    static String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    static Map<String, String> parse(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static String result(int status, String text) {
        return "{\"Status\":" + status + ",\"Result\":\"" + esc(text) + "\"}";
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static String read(File dataDir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
