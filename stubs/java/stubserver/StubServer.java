// Stand-in for the app's backend (which can't be had here): a small HTTP server on 127.0.0.1 that
// answers the app's 61 POST endpoints (routed by path alone; the app swaps its five hosts for this
// server's base URL), the receipt photo upload at POST /receipt/create, and GETs of the image URLs
// it hands out. Bodies are parsed here (form, multipart, JSON); the rules live in Mall.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class StubServer {
    private static final Gson OUT = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String baseUrl;
    private final Mall mall;
    private final Map<String, Function<Req, JsonElement>> posts = new HashMap<>();

    /** A business error: answered with this status and {"error": message}. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /** One file part of a multipart body. */
    record Part(String contentType, byte[] data) {}

    /** A parsed request: its parameters (last value wins), file parts, and the JSON body if there was one. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, List<Part>> files = new LinkedHashMap<>();
        JsonObject json;

        /** The value, or null for absent, "" and "null" (how the app sends a missing value). */
        String str(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        /** The value as an int, 0 when there is none. */
        int num(String key) {
            String v = str(key);
            if (v == null) return 0;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "Неверное значение параметра " + key + ": " + v);
            }
        }

        Part file(String name) {
            List<Part> list = files(name);
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        List<Part> files(String name) { return files.getOrDefault(name, List.of()); }
    }

    private StubServer(int port, String publicBase) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        mall = new Mall(Seed.load(), publicBase != null ? publicBase : baseUrl);
        routes();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on a free port of 127.0.0.1 with the seed loaded. */
    public static StubServer start() {
        return start(0, null);
    }

    private static StubServer start(int port, String publicBase) {
        try {
            return new StubServer(port, publicBase);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return baseUrl; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last code "sent" by SMS to that phone, as the user would read it; null if none. */
    public String lastSmsCode(long msisdn) {
        synchronized (mall) {
            return mall.lastSmsCode(msisdn);
        }
    }

    /** The push token last given for that guest or user id; null if none. */
    public String pushToken(int personId) {
        synchronized (mall) {
            return mall.pushToken(personId);
        }
    }

    /**
     * args[0]: the port (default: any free one). args[1], optional: the base URL the app reaches this
     * server at (e.g. http://10.0.2.2:8080 from an emulator), used in the image links it hands out.
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = start(port, args.length > 1 ? args[1].replaceAll("/+$", "") : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
    }

    private void routes() {
        // api.mallservice.example
        posts.put("/service/status", mall::status);
        posts.put("/bonus/list", mall::bonusList);
        posts.put("/bonus/get", mall::bonusGet);
        posts.put("/bonus/request", mall::bonusRequest);
        posts.put("/bonus/activate", mall::bonusActivate);
        // api.mall-crm.example
        posts.put("/user/guest", mall::guest);
        posts.put("/user/sendtoken", mall::sendToken);
        posts.put("/user/registration", mall::registration);
        posts.put("/user/login", mall::login);
        posts.put("/user/password/restore", mall::restorePassword);
        posts.put("/user/account", mall::account);
        posts.put("/user/account/update", mall::accountUpdate);
        posts.put("/user/card/get", mall::card);
        posts.put("/rkeeper/user/account", mall::rkeeperAccount);
        posts.put("/rkeeper/convert", mall::rkeeperConvert);
        // api.mall-service.example
        posts.put("/service/data", mall::serviceData);
        posts.put("/place/list", mall::placeList);
        posts.put("/receipt/status/list", mall::receiptStatuses);
        posts.put("/receipt/get", mall::receiptGet);
        posts.put("/receipt/sendqr", mall::sendQr);
        posts.put("/receipt/verifyqr", mall::verifyQr);
        posts.put("/receipt/validate", mall::validate);
        posts.put("/receipt/confirm", mall::confirm);
        posts.put("/receipt/create", mall::receiptCreate);        // the photo upload (its URL is the caller's choice)
        posts.put("/video/create", mall::videoCreate);
        posts.put("/poll/get", mall::pollGet);
        posts.put("/poll/rate", mall::pollRate);
        posts.put("/user/subscription/get", mall::subscriptionGet);
        posts.put("/user/subscription/update", mall::subscriptionUpdate);
        // api.mall.example
        posts.put("/place/category/list", mall::placeCategories);
        posts.put("/place/type/list", mall::placeTypes);
        posts.put("/place/get", mall::placeGet);
        posts.put("/place/rate", mall::placeRate);
        posts.put("/place/map", mall::placeMap);
        posts.put("/place/route/get", mall::route);
        posts.put("/place/lift/get", mall::lift);
        posts.put("/place/fav/list", mall::favAvailable);
        posts.put("/place/fav/user", mall::favUser);
        posts.put("/place/dislike/user", mall::dislikeUser);
        posts.put("/place/fav/add", mall::favAdd);
        posts.put("/place/dislike/add", mall::dislikeAdd);
        posts.put("/place/fav/remove", mall::favRemove);
        posts.put("/offer/type/list", mall::offerTypes);
        posts.put("/offer/list", mall::offerList);
        posts.put("/offer/get", mall::offerGet);
        posts.put("/offer/messages", mall::offerMessages);
        posts.put("/parking/save", mall::parkingSave);
        posts.put("/parking/get", mall::parkingGet);
        posts.put("/parking/reset", mall::parkingReset);
        posts.put("/friend/invite/check", mall::inviteCheck);
        posts.put("/friend/invite/send", mall::inviteSend);
        posts.put("/request/type/list", mall::requestTypes);
        posts.put("/request/send", mall::requestSend);
        posts.put("/bonus/luckybutton", mall::luckyButton);
        // api.mallhub.example
        posts.put("/order/service/list", mall::orderList);
        posts.put("/order/service/detail", mall::orderDetail);
        posts.put("/order/service/book", mall::orderBook);
        posts.put("/order/service/cancel", mall::orderCancel);
        posts.put("/transaction/bonus/list", mall::bonusTransactions);
        posts.put("/transaction/list", mall::transactions);
        posts.put("/transaction/type/list", mall::transactionTypes);
        posts.put("/transaction/event/list", mall::transactionEvents);
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            try {
                if (method.equals("GET") || method.equals("HEAD")) {
                    Mall.Asset asset;
                    synchronized (mall) {
                        asset = mall.get(path, decodeForm(ex.getRequestURI().getRawQuery()));
                    }
                    if (asset == null) sendError(ex, 404, "Не найдено: " + path);
                    else send(ex, 200, asset.type(), method.equals("HEAD") ? new byte[0] : asset.data());
                } else if (method.equals("POST")) {
                    Function<Req, JsonElement> endpoint = posts.get(path);
                    if (endpoint == null) {
                        sendError(ex, 404, "Нет такого метода: " + path);
                        return;
                    }
                    Req req = parse(ex);
                    JsonElement answer;
                    synchronized (mall) {
                        answer = endpoint.apply(req);
                    }
                    sendJson(ex, 200, answer);
                } else {
                    sendError(ex, 405, "Метод " + method + " не поддерживается");
                }
            } catch (HttpError e) {
                sendError(ex, e.status, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendError(ex, 500, "Внутренняя ошибка сервера: " + e);
            }
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    /** {"error": message} with that status. */
    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        sendJson(ex, status, o);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", OUT.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ------------------------------------------------------------------ request bodies

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.params.putAll(decodeForm(ex.getRequestURI().getRawQuery()));
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            parseMultipart(body, boundary(type), req);
        } else if (lower.contains("json")) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));   // a repeated key: the last wins
            if (!json.isJsonObject()) throw new HttpError(400, "Ожидался объект JSON");
            req.json = json.getAsJsonObject();
            for (Entry<String, JsonElement> e : req.json.entrySet())
                if (e.getValue().isJsonPrimitive()) req.params.put(e.getKey(), e.getValue().getAsString());
        } else {
            req.params.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
        }
        return req;
    }

    /** k=v&k2=v2, each side URL-decoded (UTF-8); a repeated key keeps its last value. */
    private static Map<String, String> decodeForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(urlDecode(key), urlDecode(value));
        }
        return map;
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;                     // a stray '%': the value was not encoded
        }
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new HttpError(400, "В multipart-запросе нет boundary");
    }

    /** multipart/form-data: text parts become params (UTF-8), parts with a filename become files. */
    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // the closing delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int split = indexOf(body, headerEnd, start);
            if (split >= 0 && split < end) {
                String name = null, filename = null, contentType = null;
                for (String line : new String(body, start, split - start, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT), value = line.substring(colon + 1).trim();
                    if (header.equals("content-type")) contentType = value;
                    if (!header.equals("content-disposition")) continue;
                    for (String param : value.split(";")) {
                        String p = param.trim();
                        int eq = p.indexOf('=');
                        if (eq < 0) continue;
                        String k = p.substring(0, eq).trim().toLowerCase(Locale.ROOT), v = p.substring(eq + 1).trim();
                        if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                        if (k.equals("name")) name = v;
                        if (k.equals("filename")) filename = v;
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(body, split + headerEnd.length, end);
                if (name != null) {
                    if (filename == null) req.params.put(name, new String(data, StandardCharsets.UTF_8));
                    else req.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(contentType, data));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
