// Stand-in for the app's backend (its real server can't be had): answers what the app sends, state in memory.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Under;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
    static { System.setProperty("java.awt.headless", "true"); }

    public static final int API_PORT = 8082, IMAGE_PORT = 8083;
    private static final String IMAGE_BASE = "http://images.example:" + IMAGE_PORT + "/fireEngineer/";
    private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"; // no 0/O/1/I
    private static final String PRESET_MOBILE = "10000000000";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    private static final class User {
        String id, mobile, nickName, mac;
    }

    private static final class Feedback {
        int bugId;
        String userId, content, titleId, createDate;
    }

    // --- state (guarded by LOCK) ---
    private static final Map<String, String> issuedDates = new HashMap<>();   // mobile -> android/100 date
    private static final Map<String, String> imageCodes = new HashMap<>();    // mobile -> captcha code
    private static final Map<String, String> imageTokens = new HashMap<>();   // mobile -> captcha token
    private static final Map<String, String> tokenCodes = new HashMap<>();    // token -> captcha code
    private static final Map<String, String> smsCodes = new HashMap<>();      // mobile -> SMS code
    private static final Map<String, User> usersById = new HashMap<>();
    private static final Map<String, User> usersByMobile = new HashMap<>();
    private static final Map<String, String> memberDates = new HashMap<>();   // userId -> test override
    private static final Map<String, Integer> startCounts = new HashMap<>();  // userId -> android/114 calls
    private static final List<Feedback> feedback = new ArrayList<>();
    private static int nextUserId = 1001, nextBugId = 1;
    private static String bankVersion, appVersion;
    private static boolean appForced;

    private static HttpServer apiServer, imageServer;
    private static ExecutorService executor;

    private StubServer() {
    }

    // --- lifecycle and test helpers ---

    public static synchronized void start() {
        if (apiServer != null) return;
        HttpServer api = null;
        int port = API_PORT;
        try {
            InetAddress address = hostAddress();
            api = HttpServer.create(new InetSocketAddress(address, API_PORT), 0);
            port = IMAGE_PORT;
            HttpServer img = HttpServer.create(new InetSocketAddress(address, IMAGE_PORT), 0);
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            api.createContext("/fireEngineer/", StubServer::handleApi);
            api.createContext("/fe.apk", StubServer::handleApk);
            img.createContext("/fireEngineer/", StubServer::handleImage);
            api.setExecutor(executor);
            img.setExecutor(executor);
            api.start();
            img.start();
            apiServer = api;
            imageServer = img;
        } catch (IOException e) {
            if (api != null) api.stop(0);
            String why = e instanceof BindException ? "already in use (by another process?)" : e.toString();
            System.out.println("[stub server] port " + port + " " + why + "; not started");
        }
    }

    /** Where the hosts file (-Djdk.net.hosts.file) points the app's host names; 127.0.0.1 without it. */
    private static InetAddress hostAddress() throws UnknownHostException {
        try {
            return InetAddress.getByName("www.server.example");
        } catch (UnknownHostException e) {
            return InetAddress.getByName("127.0.0.1");
        }
    }

    public static synchronized void stop() {
        if (apiServer == null) return;
        apiServer.stop(0);
        imageServer.stop(0);
        executor.shutdownNow();
        apiServer = null;
        imageServer = null;
        executor = null;
    }

    public static void main(String[] args) {
        start();
        if (apiServer != null) {
            System.out.println("[stub server] api, apk and pay on 127.0.0.1:" + API_PORT + ", images on 127.0.0.1:" + IMAGE_PORT);
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            for (Map<?, ?> m : Arrays.asList(issuedDates, imageCodes, imageTokens, tokenCodes, smsCodes,
                    usersById, usersByMobile, memberDates, startCounts)) m.clear();
            feedback.clear();
            nextUserId = 1001;
            nextBugId = 1;
            bankVersion = appVersion = null;
            appForced = false;
        }
    }

    /** The image code last issued to this mobile by android/100_1, or null. */
    public static String imageCode(String mobile) {
        synchronized (LOCK) { return imageCodes.get(mobile); }
    }

    /** The SMS code last sent (logged) to this mobile by android/101, or null. */
    public static String smsCode(String mobile) {
        synchronized (LOCK) { return smsCodes.get(mobile); }
    }

    /** The titleId that the last android/109 feedback carried, or null. */
    public static String lastFeedbackTitleId() {
        synchronized (LOCK) { return feedback.isEmpty() ? null : feedback.get(feedback.size() - 1).titleId; }
    }

    public static void setMemberDate(String userId, String date) {
        synchronized (LOCK) { memberDates.put(userId, date); }
    }

    public static void setBankVersion(String v) {
        synchronized (LOCK) { bankVersion = v; }
    }

    public static void setAppVersion(String version, boolean forced) {
        synchronized (LOCK) { appVersion = version; appForced = forced; }
    }

    // --- api on 8082: /fireEngineer/android/<api>, /fireEngineer/admin/jsp/pays.jsp ---

    private static void handleApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/fireEngineer/admin/jsp/pays.jsp")) {
                payPage(ex);
                return;
            }
            if (!path.startsWith("/fireEngineer/android/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.US_ASCII).replaceAll("\\s", "");
            JsonObject in;
            try {
                String json = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
                JsonElement parsed = json.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(json);
                in = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", "bad request body".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out;
            synchronized (LOCK) {
                out = call(path.substring("/fireEngineer/android/".length()), in);
            }
            if (out == null) {
                send(ex, 404, "text/plain", "unknown api".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static JsonObject call(String api, JsonObject in) throws IOException {
        JsonObject out = new JsonObject();
        String mobile = str(in, "mobile"), userId = str(in, "userId");
        User user = usersById.get(userId);
        switch (api) {
            case "100": {
                String date = now(0);
                issuedDates.put(mobile, date);
                out.addProperty("date", date);
                return out;
            }
            case "100_1": {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 4; i++) code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
                String token = UUID.randomUUID().toString().replace("-", "");
                String old = imageTokens.put(mobile, token);
                if (old != null) tokenCodes.remove(old);
                tokenCodes.put(token, code.toString());
                imageCodes.put(mobile, code.toString());
                out.addProperty("url", IMAGE_BASE + "captcha/" + token + ".png");
                return out;
            }
            case "101": {
                String image = imageCodes.get(mobile);
                boolean codeOk = image != null && image.equalsIgnoreCase(str(in, "inputRandomCode"));
                String expected = expectedKey(mobile, issuedDates.get(mobile));
                boolean keyOk = expected != null && expected.equals(str(in, "rsaKey"));
                String sms = "";
                if (codeOk && keyOk) {
                    sms = String.format("%06d", RANDOM.nextInt(1000000));
                    smsCodes.put(mobile, sms);
                    System.out.println("[stub server] SMS to " + mobile + ": login code " + sms);
                }
                out.addProperty("testingStatus", codeOk ? "0" : "1");
                out.addProperty("keyStatus", keyOk ? "0" : "1");
                out.addProperty("authCode", sms);
                return out;
            }
            case "102": {
                String code = str(in, "BeInviteCode"), sms = smsCodes.get(mobile);
                boolean ok = !mobile.isEmpty() && ((sms != null && sms.equals(code)) || (PRESET_MOBILE.equals(mobile) && code.isEmpty()));
                if (!ok) {
                    out.addProperty("status", "1");
                    return out;
                }
                if (sms != null && sms.equals(code)) smsCodes.remove(mobile);
                User u = usersByMobile.get(mobile);
                if (u == null) {
                    u = new User();
                    u.id = String.valueOf(nextUserId++);
                    u.mobile = mobile;
                    u.nickName = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
                    usersById.put(u.id, u);
                    usersByMobile.put(mobile, u);
                }
                u.mac = UUID.randomUUID().toString();
                out.addProperty("status", "0");
                out.addProperty("userId", u.id);
                return out;
            }
            case "102_1":
                // "0": the mark sent is no longer this user's session (replaced elsewhere, signed out, or unknown user)
                out.addProperty("macStatus", user != null && user.mac != null && user.mac.equals(str(in, "mac")) ? "1" : "0");
                return out;
            case "103": {
                if (user == null) {
                    out.addProperty("status", 1);
                    return out;
                }
                JsonObject menu = new JsonObject();
                menu.addProperty("id", user.id);
                menu.addProperty("faceImg", IMAGE_BASE + "avatar/" + user.id + ".png");
                menu.addProperty("mac", user.mac);
                menu.addProperty("userName", user.mobile);
                menu.addProperty("nickName", user.nickName);
                menu.addProperty("role", 0);
                JsonObject member = new JsonObject();
                member.addProperty("member_date", memberDate(user.id));
                out.addProperty("status", 0);
                out.addProperty("newDate", now(0));
                out.add("menuList", menu);
                out.add("usermember", member);
                return out;
            }
            case "105": {
                String nick = str(in, "nickName");
                boolean ok = user != null && !nick.isEmpty();
                if (ok) user.nickName = nick;
                out.addProperty("result", ok ? "0" : "1");
                return out;
            }
            case "108": {
                JsonArray results = new JsonArray();
                for (int i = feedback.size() - 1; i >= 0; i--) {
                    Feedback f = feedback.get(i);
                    if (!f.userId.equals(userId)) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("bugId", f.bugId);
                    item.addProperty("status", 1);
                    item.addProperty("content", f.content);
                    item.addProperty("createDate", f.createDate);
                    item.add("imgs", new JsonArray());
                    results.add(item);
                }
                out.addProperty("status", 0);
                out.add("results", results);
                return out;
            }
            case "109": {
                String content = str(in, "content");
                if (content.trim().isEmpty()) {
                    out.addProperty("result", "1");
                    return out;
                }
                Feedback f = new Feedback();
                f.bugId = nextBugId++;
                f.userId = userId;
                f.content = content;
                f.titleId = str(in, "titleId");
                f.createDate = now(0);
                feedback.add(f);
                System.out.println("[stub server] feedback #" + f.bugId + " from user " + userId + " (title " + f.titleId + ")");
                out.addProperty("result", "0");
                return out;
            }
            case "112":
                if (user != null) user.mac = null;
                out.addProperty("result", "0");
                return out;
            case "114": {
                Integer n = startCounts.get(userId);
                startCounts.put(userId, n == null ? 1 : n + 1);
                System.out.println("[stub server] start-up of user " + userId + ", #" + startCounts.get(userId));
                out.addProperty("result", "0");
                return out;
            }
            case "s100": {
                JsonObject bean = new JsonObject();
                bean.addProperty("inspectStatus", 0);
                out.addProperty("status", 0);
                out.add("userBean", bean);
                return out;
            }
            case "106": {
                String v = bankVersion != null ? bankVersion : str(loadBank(), "version");
                return versionReply(0, v, v.equals(str(in, "versionName")) ? "题库已是最新版本 " + v
                        : str(in, "versionName").isEmpty() ? "首次使用需要下载题库 " + v : "发现新的题库版本 " + v + "，是否更新？");
            }
            case "107": {
                JsonObject bank = loadBank();
                for (String key : new String[]{"titleList", "sectionList", "subejctLevelList", "yearList"}) {
                    out.add(key, bank.has(key) ? bank.get(key) : new JsonArray());
                }
                return out;
            }
            case "110": {
                String v = appVersion != null ? appVersion : Constants.APP_VERSION;
                return versionReply(appForced ? 1 : 0, v, v.equals(str(in, "versionName")) ? "当前已是最新版本 " + v
                        : appForced ? "发现新版本 " + v + "，需要更新后才能继续使用" : "发现新版本 " + v + "，是否更新？");
            }
            default:
                return null;
        }
    }

    private static JsonObject versionReply(int status, String version, String msg) {
        JsonObject bean = new JsonObject(), out = new JsonObject();
        bean.addProperty("status", status);
        bean.addProperty("versionName", version);
        bean.addProperty("msg", msg);
        out.addProperty("status", 0);
        out.add("userBean", bean);
        return out;
    }

    /** The rsaKey the app derives in LoginFragment.requestCaptcha from the date android/100 issued. */
    private static String expectedKey(String mobile, String date) {
        if (date == null || mobile.isEmpty()) return null;
        try {
            StringBuilder h = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(date.getBytes(StandardCharsets.UTF_8))) {
                h.append(String.format("%02X", b));
            }
            String[] keys = new String[3];
            keys[0] = h.toString();
            Under.getInstance().copyChar(mobile, keys);
            String r = keys[0];
            keys[0] = mobile;
            keys[1] = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime());
            keys[2] = r;
            Under.getInstance().overwrite(keys);
            return keys[2];
        } catch (Exception e) {
            return null; // e.g. a mobile too short for the app's own derivation
        }
    }

    private static String memberDate(String userId) {
        String d = memberDates.get(userId);
        return d != null ? d : now(-24L * 3600 * 1000); // billing not rebuilt: unpaid, one day before now
    }

    private static JsonObject loadBank() throws IOException {
        File f = new File(System.getProperty("stubs.dir", "stubs"), "bank.json");
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); !f.isFile() && dir != null; dir = dir.getParentFile()) {
            File c = new File(dir, "stubs/bank.json");
            if (c.isFile()) f = c;
        }
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // --- pay page and apk on 8082 ---

    private static void payPage(HttpExchange ex) throws IOException {
        String userId = "";
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("userId=")) userId = URLDecoder.decode(part.substring(7), "UTF-8");
            }
        }
        String memberDate;
        synchronized (LOCK) { memberDate = memberDate(userId); }
        boolean member = memberDate.compareTo(now(0)) > 0;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>会员开通</title></head><body>"
                + "<h3>会员开通（测试用计费替身，不产生真实支付）</h3>"
                + "<p>用户 " + escape(userId) + "：" + (member ? "会员有效期至 " + escape(memberDate) : "您还不是会员（未付费）") + "</p>"
                + "<p><a href=\"weixin://wap/pay?prepayid=stub-" + escape(URLEncoder.encode(userId, "UTF-8")) + "\">微信支付开通会员</a></p>"
                + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void handleApk(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/fe.apk")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] apk = new byte[64 * 1024]; // not a real APK: the app's signature check refuses it
            for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + (i >> 8));
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } finally {
            ex.close();
        }
    }

    // --- images on 8083: /fireEngineer/captcha/<token>.png and placeholders for any other name ---

    private static void handleImage(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/fireEngineer/".length());
            readAll(ex.getRequestBody());
            BufferedImage image;
            if (name.startsWith("captcha/")) {
                String code;
                synchronized (LOCK) {
                    code = tokenCodes.get(name.substring(8).replaceFirst("\\.png$", ""));
                }
                image = code == null ? null : captchaImage(code);
            } else {
                image = name.isEmpty() || name.endsWith("/") ? null : placeholderImage();
            }
            if (image == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } finally {
            ex.close();
        }
    }

    private static BufferedImage captchaImage(String code) {
        BufferedImage img = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xF4F1E6));
        g.fillRect(0, 0, 200, 80);
        g.setColor(new Color(0xD6D0C0)); // faint noise that leaves the code readable
        for (int i = 0; i < 6; i++) {
            g.drawLine(RANDOM.nextInt(200), RANDOM.nextInt(80), RANDOM.nextInt(200), RANDOM.nextInt(80));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(0x20 + RANDOM.nextInt(0x30), 0x20 + RANDOM.nextInt(0x30), 0x40 + RANDOM.nextInt(0x40)));
            g.drawString(String.valueOf(code.charAt(i)), 18 + i * 44, 58 + RANDOM.nextInt(9) - 4);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage placeholderImage() {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xC8C8C8));
        g.fillRect(0, 0, 320, 200);
        g.setColor(new Color(0x808080));
        g.setStroke(new BasicStroke(6));
        g.drawRect(3, 3, 313, 193);
        g.dispose();
        return img;
    }

    // --- helpers ---

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static String now(long offsetMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
