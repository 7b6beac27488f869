/*
 * Stand-in for the app's bill-split server: NOT the real server, a small working replacement
 * written from what the app sends and reads, with an in-memory store, for tests, the start
 * command and trying the app on this machine. Receipt reading (OCR) is not rebuilt: an upload
 * with an image gets the recognised lines ("name price", and Tax, Tip, Discount lines) from the
 * text file that the receipt_file setting names.
 *
 * Start: java stubs/server/BillServer.java [--port 8080] [--settings file] [key=value ...]
 * In-process: BillServer.start(port, settings) ... set(key, value) ... stop()
 *
 * POST /preflight                       register the device, answer the server's settings
 * POST /billsplit                       create a bill owned by X-USER-ID
 * PUT  /billsplit                       join by {share_id} or re-enter by {billsplit_id}
 * POST /billsplit/<billsplit_id>/items  receipt upload (multipart), answers the items read
 * GET  /billsplit/<billsplit_id>/items  pull; X-POLLING-METHOD long waits for a change after X-LAST-UPDATED
 * PUT  /billsplit/<billsplit_id>/items  push of a phone's state
 * /venmo/v1/...                         stand-in for Venmo's API (see Venmo below)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillServer {

    /** Settings and their defaults; preflight sends all but the last SERVER_ONLY ones. */
    static final String[][] DEFAULTS = {
            {"sharing_enabled", "true"},
            {"polling_method_default", "long"},
            {"short_polling_interval_default", "4"},
            {"timeout", "50"},
            {"push_interval_default", "3"},
            {"image_compression_android", "40"},
            {"image_scaling_android", "1280"},
            {"share_id_length", "6"},
            {"join_time_limit_hrs", "1"},
            {"extras_urls", "[]"},
            {"venmo_payment_notes", "[\"Thanks for dinner\"]"},
            {"latest_app_version_android", "1.0"},
            {"payment_methods_enabled", "[1,2]"},
            // not sent to the app
            {"receipt_file", "stubs/server/receipt.txt"},
            {"long_poll_seconds", "20"},
            {"service_down", "false"}, // true: every request is answered 568 (service down)
            {"answer_delay_ms", "0"}, // a slow network: each request is answered this much later
    };
    static final int SERVER_ONLY = 4;
    static final Set<String> INTS = Set.of("image_compression_android", "image_scaling_android", "share_id_length");
    static final int TIP_PERCENT = 18; // the app's default tip when the receipt has none
    static final String SHARE_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
    static final Pattern ITEMS_PATH = Pattern.compile("/billsplit/([^/]+)/items");

    final Map<String, String> settings = new ConcurrentHashMap<>();
    final Map<String, Integer> usersByUuid = new HashMap<>();
    final Map<Integer, String> publicIds = new HashMap<>();
    final Map<String, Bill> bills = new HashMap<>();
    final Map<String, Bill> billsByShare = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;
    ExecutorService pool;
    boolean stopped;

    static class Bill {
        String id, shareId;
        int owner;
        final Map<Integer, Map<String, Object>> people = new LinkedHashMap<>();
        final Set<Integer> joined = new HashSet<>();
        List<Object> items = new ArrayList<>();
        Object amounts = amounts(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        Object birthdays = new ArrayList<>();
        final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
        final Map<Integer, Object[]> usage = new HashMap<>(); // battery_delta, polling_duration
        boolean active = true;
        long updated;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--settings")) {
                Properties p = new Properties();
                try (Reader r = new FileReader(args[++i], StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                p.stringPropertyNames().forEach(k -> settings.put(k, p.getProperty(k)));
            } else if (args[i].contains("=")) {
                settings.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("usage: BillServer [--port N] [--settings file] [key=value ...]");
            }
        }
        System.out.println("Bill-split server stand-in listening on " + start(port, settings).url());
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) with the defaults overridden by settings. */
    public static BillServer start(int port, Map<String, String> settings) throws IOException {
        BillServer s = new BillServer();
        for (String[] d : DEFAULTS) {
            s.settings.put(d[0], d[1]);
        }
        s.settings.putAll(settings);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bill-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/preflight", s.delayed(s::handle));
        s.http.createContext("/billsplit", s.delayed(s::handle));
        s.http.createContext("/venmo/v1", s.delayed(new Venmo(s.settings)::handle));
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Changes a setting at runtime, e.g. set("latest_app_version_android", "9.0"). */
    public void set(String key, String value) {
        settings.put(key, value);
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    HttpHandler delayed(HttpHandler handler) {
        return x -> {
            try {
                Thread.sleep(Long.parseLong(settings.get("answer_delay_ms")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handler.handle(x);
        };
    }

    void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            if (Boolean.parseBoolean(settings.get("service_down"))) throw new Fail(568, "service down");
            synchronized (this) {
                out = route(x, body);
            }
        } catch (Fail f) {
            code = f.code;
            out = Map.of("error", f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = Map.of("error", String.valueOf(e));
        }
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    Object route(HttpExchange x, byte[] body) {
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath().replaceAll("/+$", "");
        Matcher m = ITEMS_PATH.matcher(path);
        if (path.equals("/preflight") && method.equals("POST")) return preflight(json(body));
        if (path.equals("/billsplit") && method.equals("POST")) return create(user(x));
        if (path.equals("/billsplit") && method.equals("PUT")) return join(user(x), json(body));
        if (!m.matches()) throw new Fail(404, "no such path " + path);
        Bill bill = bills.get(m.group(1));
        if (bill == null) throw new Fail(404, "no such bill");
        if (method.equals("POST")) return upload(bill, x.getRequestHeaders().getFirst("Content-Type"), body);
        if (method.equals("GET")) return pull(bill, x);
        if (method.equals("PUT")) return push(bill, user(x), json(body));
        throw new Fail(405, method);
    }

    Map<String, Object> preflight(Map<String, Object> request) {
        Object uuid = ((Map<?, ?>) request.get("user_data")).get("uuid");
        if (uuid == null) throw new Fail(400, "no uuid");
        Integer id = usersByUuid.get(uuid.toString());
        if (id == null) {
            id = usersByUuid.size() + 1;
            usersByUuid.put(uuid.toString(), id);
            publicIds.put(id, String.format("%08X", random.nextInt()));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("user_id", id);
        out.put("public_id", publicIds.get(id));
        for (int i = 0; i < DEFAULTS.length - SERVER_ONLY; i++) {
            String key = DEFAULTS[i][0], value = settings.get(key);
            out.put(key, INTS.contains(key) ? Integer.valueOf(value)
                    : key.equals("sharing_enabled") ? Boolean.valueOf(value)
                    : value.startsWith("[") ? Json.parse(value) : value);
        }
        return out;
    }

    Map<String, Object> create(int user) {
        Bill b = new Bill();
        b.owner = user;
        do {
            b.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        } while (bills.containsKey(b.id));
        int length = Integer.parseInt(settings.get("share_id_length"));
        do {
            StringBuilder share = new StringBuilder();
            while (share.length() < length) share.append(SHARE_CHARS.charAt(random.nextInt(SHARE_CHARS.length())));
            b.shareId = share.toString();
        } while (billsByShare.containsKey(b.shareId));
        touch(b);
        bills.put(b.id, b);
        billsByShare.put(b.shareId, b);
        return Map.of("billsplit_id", b.id, "share_id", b.shareId);
    }

    Map<String, Object> join(int user, Map<String, Object> request) {
        Bill b;
        if (request.get("share_id") != null) {
            b = billsByShare.get(request.get("share_id").toString().trim().toLowerCase());
            if (b == null) throw new Fail(404, "no bill with this share code");
            if (b.owner == user) throw new Fail(409, "this is your own bill");
        } else {
            b = bills.get(String.valueOf(request.get("billsplit_id")));
            if (b == null) throw new Fail(404, "no such bill");
        }
        // A joiner becomes one of the bill's people with its first push, once it has added itself.
        b.joined.add(user);
        return view(b, user);
    }

    /**
     * The receipt stand-in: an image part gets the lines of the receipt file, no image no items.
     * The form's billsplit_id field must name the bill of the path.
     */
    Map<String, Object> upload(Bill b, String contentType, byte[] body) {
        Map<String, byte[]> form = multipart(body, contentType);
        if (!b.id.equals(new String(form.getOrDefault("billsplit_id", new byte[0]), StandardCharsets.UTF_8))) {
            throw new Fail(400, "the form's billsplit_id is not this bill's");
        }
        byte[] image = form.get("upload");
        List<String> lines = new ArrayList<>();
        if (image != null && image.length > 0) {
            try {
                lines = Files.readAllLines(Path.of(settings.get("receipt_file")));
            } catch (IOException e) {
                return Map.of("status", 500);
            }
        }
        List<Object> items = new ArrayList<>();
        BigDecimal sub = BigDecimal.ZERO, tax = BigDecimal.ZERO, tip = BigDecimal.ZERO, off = BigDecimal.ZERO;
        for (String line : lines) {
            int sp = line.trim().lastIndexOf(' ');
            BigDecimal price;
            try {
                price = new BigDecimal(line.trim().substring(sp + 1).replace("$", ""));
            } catch (NumberFormatException e) {
                continue;
            }
            String name = sp < 0 ? "" : line.trim().substring(0, sp).trim();
            switch (name.toLowerCase()) {
                case "tax": tax = tax.add(price); break;
                case "tip": tip = tip.add(price); break;
                case "discount": off = off.add(price.abs()); break;
                default:
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("item_id", items.size());
                    item.put("description", name);
                    item.put("amount", money(price));
                    item.put("num_updates", 0);
                    item.put("is_original", true);
                    item.put("is_deleted", false);
                    items.add(item);
                    sub = sub.add(price);
            }
        }
        b.items = items;
        b.amounts = amounts(sub, tax, tip, off);
        touch(b);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", 200);
        out.put("items", items);
        out.put("other_amounts", b.amounts);
        return out;
    }

    Map<String, Object> pull(Bill b, HttpExchange x) {
        long since;
        try {
            since = Long.parseLong(x.getRequestHeaders().getFirst("X-LAST-UPDATED"));
        } catch (NumberFormatException e) {
            since = -1;
        }
        if ("long".equals(x.getRequestHeaders().getFirst("X-POLLING-METHOD"))) {
            long deadline = System.currentTimeMillis() + 1000L * Integer.parseInt(settings.get("long_poll_seconds"));
            for (long wait; b.updated <= since && !stopped && (wait = deadline - System.currentTimeMillis()) > 0; ) {
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        String user = x.getRequestHeaders().getFirst("X-USER-ID");
        return view(b, user == null ? 0 : Integer.parseInt(user.trim()));
    }

    /**
     * Merges the sender's person (and, from the owner, the temporary people), their claims (the
     * person's items) and payments; from the owner also the items, amounts and birthday people.
     */
    Map<String, Object> push(Bill b, int user, Map<String, Object> p) {
        boolean owner = user == b.owner;
        if (!owner && !b.joined.contains(user)) throw new Fail(403, "not in this bill");
        String before = state(b);
        List<?> sent = (List<?>) p.get("people");
        if (owner) {
            b.people.keySet().removeIf(id -> id < 0 && sent.stream().noneMatch(o -> id == num(((Map<?, ?>) o).get("user_id"))));
        }
        for (Object o : sent) {
            @SuppressWarnings("unchecked")
            Map<String, Object> person = (Map<String, Object>) o;
            int id = num(person.get("user_id"));
            if (id != user && !(owner && id < 0)) continue;
            for (String key : new String[] {"payments_sent", "payments_received"}) {
                for (Object pay : (List<?>) person.getOrDefault(key, List.of())) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> payment = (Map<String, Object>) pay;
                    b.payments.putIfAbsent(Json.write(List.of(payment.get("payer_user_id"), payment.get("recipient_user_id"),
                            payment.getOrDefault("payment_id", 0), payment.getOrDefault("created", 0), payment.get("amount"))), payment);
                }
            }
            b.people.put(id, person);
        }
        if (owner) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) p.get("items")) {
                if (!Boolean.TRUE.equals(((Map<?, ?>) item).get("is_deleted"))) items.add(item);
            }
            b.items = items;
            b.amounts = p.get("other_amounts");
            b.birthdays = p.get("birthday_people");
            b.active = !Boolean.FALSE.equals(p.get("active"));
        }
        b.usage.put(user, new Object[] {p.get("battery_delta"), p.get("polling_duration")});
        if (!before.equals(state(b))) touch(b);
        return view(b, user);
    }

    /** The bill as HomeActivity and PollingManager read it; items carry their owners. */
    @SuppressWarnings("unchecked")
    Map<String, Object> view(Bill b, int user) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("billsplit_id", b.id);
        out.put("share_id", b.shareId);
        out.put("active", b.active);
        out.put("last_updated", String.valueOf(b.updated));
        List<Object> people = new ArrayList<>();
        for (Map<String, Object> p : b.people.values()) {
            Map<String, Object> copy = new LinkedHashMap<>(p);
            int id = num(p.get("user_id"));
            copy.put("payments_sent", payments(b, "payer_user_id", id));
            copy.put("payments_received", payments(b, "recipient_user_id", id));
            people.add(copy);
        }
        out.put("people", people);
        List<Object> items = new ArrayList<>();
        for (Object o : b.items) {
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
            List<Object> owners = new ArrayList<>();
            for (Map<String, Object> p : b.people.values()) {
                for (Object claimed : (List<?>) p.getOrDefault("items", List.of())) {
                    if (num(claimed) == num(item.get("item_id"))) {
                        owners.add(Map.of("user_id", p.get("user_id"), "name", String.valueOf(p.get("name"))));
                        break;
                    }
                }
            }
            item.put("owners", owners);
            items.add(item);
        }
        out.put("items", items);
        out.put("birthday_people", b.birthdays);
        out.put("other_amounts", b.amounts);
        Object[] usage = b.usage.getOrDefault(user, new Object[] {"0", 0});
        out.put("battery_delta", usage[0] == null ? "0" : usage[0].toString());
        out.put("polling_duration", usage[1] == null ? 0 : usage[1]);
        return out;
    }

    static List<Object> payments(Bill b, String side, int id) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> payment : b.payments.values()) {
            if (num(payment.get(side)) == id) out.add(payment);
        }
        return out;
    }

    String state(Bill b) {
        return Json.write(Arrays.asList(b.people, b.items, b.amounts, b.birthdays, b.payments.keySet(), b.active));
    }

    /** Marks the bill changed and wakes the waiting long polls. */
    void touch(Bill b) {
        b.updated = Math.max(System.currentTimeMillis(), b.updated + 1);
        notifyAll();
    }

    static Map<String, Object> amounts(BigDecimal sub, BigDecimal tax, BigDecimal tip, BigDecimal off) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("subtotal", money(sub));
        out.put("included_tip", money(tip));
        out.put("user_tip", money(tip.signum() != 0 ? BigDecimal.ZERO : sub.multiply(BigDecimal.valueOf(TIP_PERCENT, 2))));
        out.put("discounts", money(off));
        out.put("tax", money(tax));
        return out;
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
    }

    static int user(HttpExchange x) {
        String id = x.getRequestHeaders().getFirst("X-USER-ID");
        if (id == null) throw new Fail(400, "no X-USER-ID");
        return Integer.parseInt(id.trim());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(byte[] body) {
        return (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body by name (the bytes between headers and boundary). */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headEnd = chunk.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : chunk.substring(0, headEnd));
            if (!name.find()) continue;
            String data = chunk.substring(headEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            parts.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /**
     * Stand-in for Venmo's API, a payment and sign-in service that is not rebuilt: in memory, for
     * the calls the app makes. GET /oauth/authorize (the sign-in page) takes the user from its
     * query (username, display_name) and redirects to the app's intercept URL with a one-time
     * code; POST /oauth/access_token trades a code or refresh token for new tokens, which last
     * venmo_token_seconds (default 3600); GET /me answers the token's user; POST /payments
     * settles a payment, and rejects it with code 265 once the token has expired. While
     * venmo_down is true every call is answered with code 1301.
     */
    static class Venmo {
        static final String REDIRECT = "https://www.splitapp.example/venmo_intercept";
        final Map<String, String> settings;
        final Map<String, Map<String, Object>> users = new HashMap<>();
        final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>(); // to usernames
        final Map<String, Object[]> tokens = new HashMap<>(); // username, expiry (ms)
        final SecureRandom random = new SecureRandom();
        int payments;

        static class Refusal extends Fail {
            final int venmoCode;

            Refusal(int status, int venmoCode, String message) {
                super(status, message);
                this.venmoCode = venmoCode;
            }
        }

        Venmo(Map<String, String> settings) {
            this.settings = settings;
        }

        synchronized void handle(HttpExchange x) throws IOException {
            String call = x.getRequestMethod() + " " + x.getRequestURI().getPath().substring("/venmo/v1".length());
            Map<String, String> query = new HashMap<>();
            for (String pair : x.getRequestURI().getRawQuery() == null ? new String[0] : x.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            int status = 200;
            Object out;
            try {
                byte[] body = x.getRequestBody().readAllBytes();
                if (Boolean.parseBoolean(settings.get("venmo_down"))) throw new Refusal(503, 1301, "Venmo is down for maintenance");
                if (call.equals("GET /oauth/authorize")) {
                    // Any client_id or scope in the query is ignored here, unlike Venmo's sign-in
                    // page, which requires a client_id.
                    x.getResponseHeaders().set("Location", REDIRECT + "?code=" + signIn(query));
                    x.sendResponseHeaders(302, -1);
                    x.close();
                    return;
                }
                out = route(call, query.get("access_token"), body);
            } catch (RuntimeException e) {
                Refusal r = e instanceof Refusal ? (Refusal) e : new Refusal(400, 0, String.valueOf(e));
                status = r.code;
                out = Map.of("error", Map.of("code", r.venmoCode, "message", r.getMessage()));
            }
            byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(status, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        }

        /** The sign-in page's part: the user (made on first sign-in) gets a one-time code. */
        String signIn(Map<String, String> query) {
            String username = query.get("username");
            if (username == null || username.isEmpty()) throw new Refusal(400, 0, "sign in with a username");
            Map<String, Object> user = users.get(username);
            if (user == null) {
                user = new LinkedHashMap<>();
                user.put("id", String.valueOf(1000001 + users.size()));
                user.put("username", username);
                users.put(username, user);
            }
            user.put("display_name", query.getOrDefault("display_name", String.valueOf(user.getOrDefault("display_name", username))));
            String code = Long.toHexString(random.nextLong());
            codes.put(code, username);
            return code;
        }

        Object route(String call, String accessToken, byte[] body) {
            Map<String, Object> request = body.length > 0 ? json(body) : Map.of();
            switch (call) {
                case "POST /oauth/access_token":
                    // A code is traded without any client_id or client_secret check, unlike
                    // Venmo's token call, which requires both.
                    String username = request.containsKey("code") ? codes.remove(String.valueOf(request.get("code")))
                            : refreshTokens.remove(String.valueOf(request.get("refresh_token")));
                    if (username == null) throw new Refusal(400, 261, "Invalid code or refresh token");
                    long seconds = Long.parseLong(settings.getOrDefault("venmo_token_seconds", "3600"));
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("access_token", Long.toHexString(random.nextLong()));
                    out.put("refresh_token", Long.toHexString(random.nextLong()));
                    out.put("expires_in", seconds);
                    out.put("user", users.get(username));
                    tokens.put((String) out.get("access_token"), new Object[] {username, System.currentTimeMillis() + seconds * 1000});
                    refreshTokens.put((String) out.get("refresh_token"), username);
                    return out;
                case "GET /me":
                    return Map.of("data", Map.of("user", user(accessToken, false)));
                case "POST /payments":
                    Map<String, Object> payment = new LinkedHashMap<>();
                    payment.put("id", String.valueOf(++payments));
                    payment.put("status", "settled");
                    payment.put("actor", user(String.valueOf(request.get("access_token")), true));
                    payment.put("target", Map.of("user_id", String.valueOf(request.get("user_id"))));
                    payment.put("amount", request.get("amount"));
                    payment.put("note", String.valueOf(request.get("note")));
                    return Map.of("data", Map.of("payment", payment));
                default:
                    throw new Refusal(404, 0, "no such call " + call);
            }
        }

        /** The user of an access token; a payment with an expired one is rejected (265). */
        Map<String, Object> user(String accessToken, boolean paying) {
            Object[] token = tokens.get(accessToken);
            boolean expired = token != null && System.currentTimeMillis() >= (Long) token[1];
            if (token == null || expired && !paying) throw new Refusal(401, 261, "Invalid access token");
            if (expired) throw new Refusal(400, 265, "Payment rejected: the access token has expired");
            return users.get(token[0]);
        }
    }

    /** Minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers BigDecimals. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            if (j.skip() != s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    skip();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do {
                    l.add(value());
                } while (eat(','));
                expect(']');
                return l;
            }
            if (skip() < s.length() && s.charAt(i) == '"') return string();
            for (Object literal : new Object[] {true, false, null}) {
                if (s.startsWith(String.valueOf(literal), i)) {
                    i += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int k = "bfnrt".indexOf(c);
                    if (k >= 0) {
                        c = "\b\f\n\r\t".charAt(k);
                    } else if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                String sep = "{";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    sep = ",";
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append(sep.equals("{") ? "{}" : "}");
            } else if (v instanceof Iterable) {
                String sep = "[";
                for (Object o : (Iterable<?>) v) {
                    b.append(sep);
                    sep = ",";
                    write(o, b);
                }
                b.append(sep.equals("[") ? "[]" : "]");
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v); // numbers, booleans, null
            }
        }
    }
}
