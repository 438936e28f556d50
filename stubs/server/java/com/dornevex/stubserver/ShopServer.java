/*
 * ShopServer: a stand-in for the app's shop server, for tests and trying the app by hand.
 *
 * It answers the calls the app makes (Volley calls in net/API.java, Retrofit calls in
 * net/AccountService.java and net/CouponService.java) from memory, under base URL
 * "http://127.0.0.1:PORT/api/". Every API reply is HTTP 200 with a JSON body
 * {"code": N, "message": "...", "response": ...}; code 200 with message "ok" means success.
 * Offers, stores and image targets are read from offers.json, stores.json and targets.json
 * next to this class on the classpath. Unknown paths get HTTP 404.
 */
package com.dornevex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request passes through handle, which sets a SESSION cookie when the request sends none,
 * folds repeated slashes in the path, and prints the method, path, result code and cookie to
 * standard output. route then serves target files and the store list for GET. For the known POST
 * paths it parses a JSON object body and calls one endpoint while holding the server's lock.
 * Accounts are keyed by trimmed lower-case e-mail and carry a random token and card number; the
 * coupon endpoint hands each account the offers of offers.json in order, one at a time, and
 * answers 1021 with the current coupon while that coupon has not expired. Expiry is judged against
 * the system clock plus the offset that advanceClock grows, so tests can let a coupon lapse
 * without waiting. Call start to bind and serve, then baseUrl for the address; stop ends both the
 * HTTP server and its thread pool.
 */
public final class ShopServer {

    /** One account; fields are readable by tests. The coupon fields are guarded by the server. */
    public static final class Account {
        public final String email, postalCode, token, cardNumber, tier, earnedPoints, pointsToNextReward;
        Coupon currentCoupon;      // last coupon handed out (may have expired)
        boolean hadCoupon;         // ever handed a coupon: login then answers 1002
        int nextOffer;             // index of the next offer in offers.json

        Account(String email, String postalCode, String token, String cardNumber, String tier,
                String earnedPoints, String pointsToNextReward) {
            this.email = email; this.postalCode = postalCode; this.token = token; this.cardNumber = cardNumber;
            this.tier = tier; this.earnedPoints = earnedPoints; this.pointsToNextReward = pointsToNextReward;
        }
        /** The last coupon handed out, expired or not, or null. */
        public synchronized Coupon currentCoupon() { return currentCoupon; }
        public synchronized int offersUsed() { return nextOffer; }
    }

    /** A coupon as the app's Coupon class reads it; {@code end} is not sent. */
    public static final class Coupon {
        public String title, description, valueType, barCode, termsAndConditions, endDate;
        public int value, gaugeAnimate;
        transient Instant end;
    }

    private static final class Offer {
        String title, description, valueType, termsAndConditions;
        int value, gaugeAnimate, validMinutes, validHours;
    }

    private static final class Target { String name; int version; }

    private static final Set<String> VALUE_TYPES = Set.of("PERCENT_OFF", "AMOUNT_OFF", "FREE_ITEM");
    private static final Set<Integer> GAUGES = Set.of(5, 10, 15, 20, 25, 50, 75, 100);
    private static final Set<String> TIERS = Set.of("red", "black", "silver");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case e-mail
    private final List<JsonObject> deviceLogs = new ArrayList<>();
    private final List<Offer> offers;
    private final JsonElement stores;
    private final Map<String, Integer> targets = new LinkedHashMap<>();
    private long couponSerial;
    private Duration clockOffset = Duration.ZERO;
    private HttpServer http;
    private ExecutorService executor;

    private ShopServer() {
        offers = GSON.fromJson(resource("offers.json"), new TypeToken<List<Offer>>() {}.getType());
        for (Offer o : offers) {
            if (!VALUE_TYPES.contains(o.valueType) || !GAUGES.contains(o.gaugeAnimate)
                    || o.termsAndConditions == null || !o.termsAndConditions.contains("{END_DATE}")
                    || o.validMinutes + 60L * o.validHours <= 0) {
                throw new IllegalStateException("bad offer in offers.json: " + o.title);
            }
        }
        stores = JsonParser.parseString(resource("stores.json"));
        List<Target> list = GSON.fromJson(resource("targets.json"), new TypeToken<List<Target>>() {}.getType());
        for (Target t : list) targets.put(t.name, t.version);
    }

    private static String resource(String name) {
        try (InputStream in = ShopServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("missing classpath resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- lifecycle and hooks

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ShopServer start() {
        ShopServer s = new ShopServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println(start().baseUrl());
    }

    /** Adds an account directly (tier "red", "black" or "silver"); fails if the e-mail is known. */
    public synchronized Account addAccount(String email, String postalCode, String tier) {
        if (!TIERS.contains(tier)) throw new IllegalArgumentException("tier must be red, black or silver");
        if (accounts.containsKey(key(email))) throw new IllegalArgumentException("e-mail already known: " + email);
        return newAccount(email.trim(), postalCode.trim(), tier);
    }

    /** The account for this e-mail (any case), or null. */
    public synchronized Account account(String email) { return accounts.get(key(email)); }

    /** A copy of the accounts, keyed by lower-case e-mail. */
    public synchronized Map<String, Account> accounts() { return new LinkedHashMap<>(accounts); }

    /** A copy of the device log bodies received, in order. */
    public synchronized List<JsonObject> deviceLogs() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : deviceLogs) copy.add(o.deepCopy());
        return copy;
    }

    /** Changes a target's version, or adds a new target. */
    public synchronized void setTarget(String name, int version) { targets.put(name, version); }

    /** Moves the server's clock forward, e.g. to let a coupon expire. */
    public synchronized void advanceClock(Duration d) { clockOffset = clockOffset.plus(d); }

    /** The dataset XML served for a target. */
    public static String targetXml(String name) {
        String n = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QCARConfig><Tracking><ImageTarget name=\""
                + n + "\" size=\"100 100\"/></Tracking></QCARConfig>";
    }

    /** The dat bytes served for a target: "DAT:" + name, then 256 bytes of SHA-256 chained from the name. */
    public static byte[] targetDat(String name) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] head = ("DAT:" + name + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[head.length + 256];
            System.arraycopy(head, 0, out, 0, head.length);
            byte[] block = head;
            for (int i = 0; i < 8; i++) {
                block = md.digest(block);
                System.arraycopy(block, 0, out, head.length + 32 * i, 32);
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String cookie = sessionCookie(ex);
        if (cookie == null) {
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + randomHex(16) + "; Path=/");
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        int code;
        try {
            if (!path.startsWith("/api/")) {
                code = send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                code = route(ex, method, path.substring("/api/".length()));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
        System.out.println(method + " " + path + " " + code + " " + (cookie == null ? "-" : cookie));
    }

    private int route(HttpExchange ex, String method, String p) throws IOException {
        boolean post = method.equals("POST"), get = method.equals("GET");
        if (get && p.startsWith("files/")) return file(ex, p.substring("files/".length()));
        if (get && p.equals("v2/location/get")) return reply(ex, 200, "ok", stores);
        if (!post || !Set.of("v3/account/signup", "v3/account/token", "v3/account/login", "1.0/account/login",
                "v3/offer/coupon", "1.0/image/imagetargets", "v3/deviceinformation/log").contains(p)) {
            return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject body;
        try (InputStreamReader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            body = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) return reply(ex, 400, "bad request", JsonNull.INSTANCE);
        synchronized (this) {
            switch (p) {
                case "v3/account/signup":      return signup(ex, body);
                case "v3/account/token":       return token(ex, body);
                case "v3/account/login":       return login(ex, body);
                case "1.0/account/login":      return verifyLogin(ex, body);
                case "v3/offer/coupon":        return coupon(ex, body);
                case "1.0/image/imagetargets": return imageTargets(ex);
                default:                        // v3/deviceinformation/log
                    deviceLogs.add(body);
                    return reply(ex, 200, "ok", JsonNull.INSTANCE);
            }
        }
    }

    // ---------------------------------------------------------------- endpoints (called holding the lock)

    private int signup(HttpExchange ex, JsonObject b) throws IOException {
        String email = str(b, "email").trim(), postal = str(b, "postalCode").trim();
        if (email.isEmpty()) return reply(ex, 400, "email required", JsonNull.INSTANCE);
        if (accounts.containsKey(key(email))) return reply(ex, 1000, "user already exists", JsonNull.INSTANCE);
        Account a = newAccount(email, postal, "red");
        JsonObject r = new JsonObject();
        r.addProperty("token", a.token);
        r.add("loyaltycard", card(a));
        return reply(ex, 200, "ok", r);
    }

    private int token(HttpExchange ex, JsonObject b) throws IOException {
        Account a = accounts.get(key(str(b, "email")));
        if (a == null || !a.postalCode.equalsIgnoreCase(str(b, "zipcode").trim())) {
            return reply(ex, 401, "invalid login", JsonNull.INSTANCE);
        }
        return reply(ex, 200, "ok", GSON.toJsonTree(a.token));
    }

    private int login(HttpExchange ex, JsonObject b) throws IOException {
        Account a = byEmailAndToken(b);
        if (a == null) return reply(ex, 401, "invalid token", JsonNull.INSTANCE);
        JsonObject r = new JsonObject();
        r.add("loyaltycard", card(a));
        if (!a.hadCoupon) return reply(ex, 200, "ok", r);
        r.add("currentcoupon", GSON.toJsonTree(validCoupon(a)));
        return reply(ex, 1002, "user requested offers before", r);
    }

    private int verifyLogin(HttpExchange ex, JsonObject b) throws IOException {
        Account a = byEmailAndToken(b);
        if (a == null) return reply(ex, 401, "invalid token", JsonNull.INSTANCE);
        return reply(ex, 200, "ok", GSON.toJsonTree(validCoupon(a)));
    }

    private int coupon(HttpExchange ex, JsonObject b) throws IOException {
        Account a = null;
        for (Account x : accounts.values()) if (x.token.equals(str(b, "token"))) a = x;
        if (a == null) return reply(ex, 401, "invalid token", JsonNull.INSTANCE);
        Coupon valid = validCoupon(a);
        if (valid != null) return reply(ex, 1021, "offer still valid", GSON.toJsonTree(valid));
        if (a.nextOffer >= offers.size()) return reply(ex, 1020, "no offers left", JsonNull.INSTANCE);
        Offer o = offers.get(a.nextOffer);
        Coupon c = new Coupon();
        c.title = o.title; c.description = o.description; c.value = o.value; c.valueType = o.valueType;
        c.termsAndConditions = o.termsAndConditions; c.gaugeAnimate = o.gaugeAnimate;
        c.barCode = String.valueOf(900000000000L + (++couponSerial) * 7919 % 100000000000L);
        c.end = now().plus(Duration.ofMinutes(o.validMinutes + 60L * o.validHours)).truncatedTo(ChronoUnit.SECONDS);
        c.endDate = DateTimeFormatter.ISO_INSTANT.format(c.end);
        synchronized (a) {
            a.nextOffer++;
            a.currentCoupon = c;
            a.hadCoupon = true;
        }
        return reply(ex, 200, "ok", GSON.toJsonTree(c));
    }

    private int imageTargets(HttpExchange ex) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, Integer> t : targets.entrySet()) {
            String url = baseUrl() + "files/" + URLEncoder.encode(t.getKey(), StandardCharsets.UTF_8).replace("+", "%20");
            JsonObject o = new JsonObject();
            o.addProperty("name", t.getKey());
            o.addProperty("version", t.getValue());
            o.addProperty("xmlUrl", url + ".xml");
            o.addProperty("datUrl", url + ".dat");
            list.add(o);
        }
        return reply(ex, 200, "ok", GSON.toJsonTree(list));
    }

    private int file(HttpExchange ex, String f) throws IOException {
        boolean xml = f.endsWith(".xml"), dat = f.endsWith(".dat");
        String name = f.substring(0, Math.max(0, f.length() - 4));
        boolean known;
        synchronized (this) { known = targets.containsKey(name); }
        if (!known || !(xml || dat)) return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        return xml ? send(ex, 200, "text/xml; charset=UTF-8", targetXml(name).getBytes(StandardCharsets.UTF_8))
                   : send(ex, 200, "application/octet-stream", targetDat(name));
    }

    // ---------------------------------------------------------------- helpers

    private Account newAccount(String email, String postal, String tier) {
        String token, card;
        do { token = randomHex(16); } while (tokenTaken(token));
        do { card = String.valueOf(100000000000L + (random.nextLong() >>> 1) % 900000000000L); } while (cardTaken(card));
        int points = switch (tier) { case "black" -> 1200; case "silver" -> 600; default -> 0; };
        Account a = new Account(email, postal, token, card, tier, String.valueOf(points), String.valueOf(500 - points % 500));
        accounts.put(key(email), a);
        return a;
    }

    private boolean tokenTaken(String t) {
        for (Account a : accounts.values()) if (a.token.equals(t)) return true;
        return false;
    }

    private boolean cardTaken(String c) {
        for (Account a : accounts.values()) if (a.cardNumber.equals(c)) return true;
        return false;
    }

    private Account byEmailAndToken(JsonObject b) {
        Account a = accounts.get(key(str(b, "email")));
        return a != null && a.token.equals(str(b, "token")) ? a : null;
    }

    private Coupon validCoupon(Account a) {
        Coupon c = a.currentCoupon();
        return c != null && c.end.isAfter(now()) ? c : null;
    }

    private static JsonObject card(Account a) {
        JsonObject c = new JsonObject();
        c.addProperty("loyaltyCard", a.cardNumber);
        c.addProperty("earnedPoints", a.earnedPoints);
        c.addProperty("pointsToNextReward", a.pointsToNextReward);
        c.addProperty("tier", a.tier);
        return c;
    }

    private synchronized Instant now() { return Instant.now().plus(clockOffset); }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String sessionCookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String part : h.split(";")) {
                String s = part.trim();
                if (s.startsWith("SESSION=") && s.length() > "SESSION=".length()) return s.substring("SESSION=".length());
            }
        }
        return null;
    }

    private static int reply(HttpExchange ex, int code, String message, JsonElement response) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        r.add("response", response);
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
        return code;
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return status;
    }
}
