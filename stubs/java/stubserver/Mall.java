// Stand-in for the app's backend (which can't be had here): the mall's state and its rules. The
// catalogues come from the seed; people, points, bonuses, receipts, orders and preferences live in
// memory. One method per endpoint; StubServer calls them one at a time (it locks this object).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;

final class Mall {
    // Date patterns the app's beans are parsed with; server times are written in UTC.
    private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter CARD = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ORDER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter RU_DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final Gson GSON = new Gson();

    // ledger types (TransactionsAdapter) and events (seed transaction_events)
    private static final int TX_PURCHASE = 1, TX_OFFER_PURCHASE = 2, TX_EVENT = 5, TX_BONUS = 6, TX_TO_RK = 15, TX_FROM_RK = 16;
    private static final int EV_WELCOME = 1, EV_PROMO = 2, EV_INVITE = 3, EV_EMAIL = 4;
    // receipt statuses and errors (seed receipt_statuses / receipt_errors)
    private static final int RC_PENDING = 2, RC_CREDITED = 6, RC_REFUSED = 7;
    private static final int ERR_UNREADABLE = 1, ERR_NOT_PARTNER = 3, ERR_DUPLICATE = 5, ERR_NO_SUM = 8, ERR_NO_DATE = 13;
    // service order statuses
    private static final int ORDER_NEW = 1, ORDER_CANCELLED = 3;
    private static final int LUCKY_TYPE = 3, INSTANT_TYPE = 2;

    private final Seed seed;
    private final Seed.Settings cfg;
    private final String base;
    private final ZoneId zone;
    private final Instant bonusDateEnd;                   // the end of cfg.bonusDateEnd, mall local time
    private final Routes routes;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Seed.Place> places = new LinkedHashMap<>();
    private final Map<Integer, Seed.Bonus> bonuses = new LinkedHashMap<>();
    private final Map<Integer, Seed.Offer> offers = new LinkedHashMap<>();
    private final Map<Integer, Seed.Service> services = new LinkedHashMap<>();
    private final Map<String, Integer> versions = new LinkedHashMap<>();
    private final Map<Integer, Integer> stockLeft = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    // people: guests and users share one id sequence
    private int nextPersonId = 1;
    private final Map<String, Integer> guestByDevice = new HashMap<>();
    private final Map<String, Integer> userByDevice = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<Long, User> usersByPhone = new HashMap<>();
    private final Map<Integer, Prefs> prefs = new HashMap<>();
    private final Map<Long, String> lastSms = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    // records
    private final List<Tx> ledger = new ArrayList<>();
    private final List<BonusTx> bonusTxs = new ArrayList<>();
    private final Map<Integer, Receipt> receipts = new LinkedHashMap<>();
    private final Map<String, Integer> qrOwners = new HashMap<>();          // QR key -> receipt id
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();   // place -> user -> rate
    private final Map<String, Integer> pollAnswers = new HashMap<>();       // "user/receipt/poll" -> rating
    private final Map<Long, Integer> invitedBy = new HashMap<>();           // msisdn -> first inviter
    private final Map<Integer, Set<Long>> invites = new HashMap<>();        // inviter -> msisdns
    private final Map<String, Asset> uploads = new HashMap<>();             // served path -> bytes

    static final class User {
        final int id;
        final long msisdn;
        String smsCode;
        final Set<String> authKeys = new HashSet<>();
        boolean active;                                   // has logged in at least once
        String fullname, email, emailNew, emailToken, birthday, avatar;
        int gender, emailConfirm, balance, convertBonusRub, vtype, luckyPresses;
        boolean emailRewarded;
        double rkBalance;
        final Map<String, Integer> subscriptions = new LinkedHashMap<>();
        final Set<String> promoUsed = new HashSet<>();
        String parkingNum;
        Instant parkingSaved;
        User(int id, long msisdn) { this.id = id; this.msisdn = msisdn; }
    }
    /** Favourites and dislikes of a user or a guest; a place is in one set at most. */
    static final class Prefs { final Set<Integer> liked = new LinkedHashSet<>(), disliked = new LinkedHashSet<>(); }
    static final class Tx {
        final int id, userId, eventId; final Integer receiptId, bonusId; final Instant created;
        Integer placeId;
        int type, value;
        Tx(int id, int userId, int type, int value, Integer placeId, Integer receiptId, Integer bonusId, int eventId) {
            this.id = id; this.userId = userId; this.type = type; this.value = value; this.placeId = placeId;
            this.receiptId = receiptId; this.bonusId = bonusId; this.eventId = eventId; this.created = Instant.now();
        }
    }
    static final class BonusTx {
        final int id, userId, bonusId, price; final long trNum; final Instant created = Instant.now();
        Instant activated;
        BonusTx(int id, int userId, int bonusId, int price, long trNum) { this.id = id; this.userId = userId; this.bonusId = bonusId; this.price = price; this.trNum = trNum; }
    }
    static final class Receipt {
        final int id, userId;
        ReceiptText.Qr qr;
        String image;
        int status = RC_PENDING, errorId;
        BigDecimal sum;
        LocalDateTime purchased;                          // mall local time
        Integer placeId;
        Tx tx;
        Receipt(int id, int userId) { this.id = id; this.userId = userId; }
    }
    static final class Order {
        final int id, personId, serviceId;
        String phone, time, comment; int persons, status = ORDER_NEW;
        Order(int id, int personId, int serviceId) { this.id = id; this.personId = personId; this.serviceId = serviceId; }
    }
    record Asset(byte[] data, String type) {}

    Mall(Seed seed, String base) {
        this.seed = seed;
        this.cfg = seed.settings;
        this.base = base;
        this.zone = ZoneId.of(cfg.timezone);
        this.bonusDateEnd = LocalDate.parse(cfg.bonusDateEnd).atTime(23, 59, 59).atZone(zone).toInstant();
        this.routes = new Routes(seed);
        for (Seed.Place p : seed.places) places.put(p.id, p);
        for (Seed.Bonus b : seed.bonuses) { bonuses.put(b.id, b); if (b.stock > 0) stockLeft.put(b.id, b.stock); }
        for (Seed.Offer o : seed.offers) offers.put(o.id, o);
        for (Seed.Service s : seed.services) services.put(s.id, s);
        for (String tag : List.of("bonus", "offers", "place_category", "geomes", "place_type", "places", "offer_type", "floor1", "floor2", "floor3"))
            versions.put(tag, 1);
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }
    private static JsonObject result(int result) { return obj("result", result); }
    private static HttpError fail(String message) { return new HttpError(400, message); }

    private int next(String counter) { return counters.merge(counter, 1, Integer::sum); }
    private String img(String path) { return base + "/img/" + path; }
    private String link(String path) { return path != null && path.startsWith("/") ? base + path : path; }
    private static String iso(Instant t) { return t == null ? null : ISO_Z.format(t); }
    private String iso(LocalDateTime local) { return local == null ? null : iso(local.atZone(zone).toInstant()); }
    /** The list's first "limit" items (all for none), as an array. */
    private static JsonArray limit(List<JsonObject> list, Req r) {
        int limit = r.num("limit");
        JsonArray a = new JsonArray();
        (limit > 0 && limit < list.size() ? list.subList(0, limit) : list).forEach(a::add);
        return a;
    }
    private static String title(List<Seed.Named> list, int id) {
        for (Seed.Named n : list) if (n.id == id) return n.title;
        return null;
    }
    private static JsonArray named(List<Seed.Named> list) {
        JsonArray a = new JsonArray();
        for (Seed.Named n : list) a.add(obj("id", n.id, "title", n.title));
        return a;
    }
    private Seed.Place place(int id) {
        Seed.Place p = places.get(id);
        if (p == null) throw fail("Место не найдено");
        return p;
    }
    private Seed.Bonus bonus(int id) {
        Seed.Bonus b = bonuses.get(id);
        if (b == null) throw fail("Бонус не найден");
        return b;
    }
    private static long phone(Req r) {
        String s = r.str("msisdn");
        if (s == null || !s.trim().matches("\\d{10,15}")) throw fail("Неверный номер телефона");
        return Long.parseLong(s.trim());
    }

    /** The user an auth_key + user_id pair names; null for a guest (no key); 401 for a wrong pair. */
    private User user(Req r) {
        String key = r.str("auth_key");
        if (key == null) return null;
        User u = users.get(r.num("user_id"));
        if (u == null || !u.authKeys.contains(key)) throw new HttpError(401, "Сессия закончилась, войдите снова");
        return u;
    }
    /** Like user(), but a guest gets a 400 with the reason instead of null. */
    private User member(Req r) {
        User u = user(r);
        if (u == null) throw fail("Войдите в приложение, чтобы воспользоваться этой функцией");
        return u;
    }
    /** The person a guest-or-user call is about: the user (by key), else guest_id, else user_id; 0 if none. */
    private int person(Req r) {
        User u = user(r);
        if (u != null) return u.id;
        int id = r.num("guest_id") > 0 ? r.num("guest_id") : r.num("user_id");
        return id > 0 ? known(id) : 0;
    }
    /** An id the app holds from before a restart is kept out of the sequence. */
    private int known(int id) {
        if (id >= nextPersonId) nextPersonId = id + 1;
        return id;
    }
    /** user_id (a guest id for guests in service orders), kept out of the sequence; 0 if none. */
    private int userId(Req r) {
        int id = r.num("user_id");
        return id > 0 ? known(id) : 0;
    }
    private Prefs prefs(int personId) { return prefs.computeIfAbsent(personId, k -> new Prefs()); }

    /** Keeps an uploaded file to be served at path, typed as sent or else defaultType. */
    private void store(String path, Part part, String defaultType) {
        uploads.put(path, new Asset(part.data(), part.contentType() == null ? defaultType : part.contentType()));
    }

    private void bump(String tag) { versions.merge(tag, 1, Integer::sum); }

    private Tx book(User u, int type, int value, Integer placeId, Integer receiptId, Integer bonusId, int eventId) {
        Tx t = new Tx(next("tx"), u.id, type, value, placeId, receiptId, bonusId, eventId);
        ledger.add(t);
        u.balance += value;
        return t;
    }
    private void reward(User u, int eventId, int points) {
        if (points > 0) book(u, TX_EVENT, points, null, null, null, eventId);
    }

    String lastSmsCode(long msisdn) { return lastSms.get(msisdn); }

    String pushToken(int personId) { return pushTokens.get("person:" + personId); }

    /**
     * In this stub the message is only printed to standard output, whereas the app's backend
     * delivers it as an SMS to the phone.
     */
    private void sendSms(long msisdn, String text) { System.out.println("SMS to " + msisdn + ": " + text); }

    private void newSmsCode(User u) {
        u.smsCode = String.valueOf(10000 + random.nextInt(90000));
        lastSms.put(u.msisdn, u.smsCode);
        sendSms(u.msisdn, u.smsCode);
    }

    // ------------------------------------------------------------------ status and service data

    JsonElement status(Req r) { return GSON.toJsonTree(versions); }

    JsonElement serviceData(Req r) {
        String name = r.str("name");
        if (name != null) {                         // the "Yabonus" variant: what the phone number has here
            User u = name.matches("\\d{10,15}") ? usersByPhone.get(Long.parseLong(name)) : null;
            return obj("type", "bonus", "name", name, "registered", u != null && u.active ? 1 : 0, "balance", u == null ? 0 : u.balance);
        }
        Seed.ServiceData d = seed.serviceData;
        return obj("about", d.about, "receipt_button", d.receiptButton, "bonus_email", String.valueOf(cfg.emailPoints),
                "web_link", link(d.webLink), "rules_link", link(d.rulesLink), "parking", d.parking);
    }

    // ------------------------------------------------------------------ guests, registration, login

    JsonElement guest(Req r) {
        String dev = r.str("dev_id");
        Integer id = dev == null ? null : guestByDevice.get(dev);
        if (id == null) {
            id = nextPersonId++;
            if (dev != null) guestByDevice.put(dev, id);
        }
        return obj("guest_id", id, "registered", dev != null && userByDevice.containsKey(dev) ? 1 : 0);
    }

    JsonElement sendToken(Req r) {
        String token = r.str("app_id");
        if (token == null) throw fail("Нет токена");
        if (r.num("guest_id") > 0) pushTokens.put("person:" + known(r.num("guest_id")), token);
        if (r.num("user_id") > 0) pushTokens.put("person:" + known(r.num("user_id")), token);
        return result(1);
    }

    JsonElement registration(Req r) {
        long msisdn = phone(r);
        User u = usersByPhone.get(msisdn);
        if (u == null) {
            u = new User(nextPersonId++, msisdn);
            u.vtype = cfg.defaultVtype;
            u.rkBalance = cfg.rkeeper.startBalance;
            u.subscriptions.putAll(cfg.subscriptions);
            users.put(u.id, u);
            usersByPhone.put(msisdn, u);
        }
        newSmsCode(u);
        JsonObject o = result(1);
        o.addProperty("registered", u.fullname != null);
        return o;
    }

    JsonElement restorePassword(Req r) {
        User u = usersByPhone.get(phone(r));
        if (u == null) throw fail("Этот номер не зарегистрирован");
        newSmsCode(u);
        return result(1);
    }

    JsonElement login(Req r) {
        String s = r.str("msisdn");
        User u = s != null && s.trim().matches("\\d{10,15}") ? usersByPhone.get(Long.parseLong(s.trim())) : null;
        String password = r.str("password");
        if (u == null || u.smsCode == null || password == null || !u.smsCode.equals(password.trim()))
            throw new HttpError(401, "Неверный код из SMS");

        // the extended login carries the profile of a new user
        if (r.str("fullname") != null) u.fullname = r.str("fullname").trim();
        if (r.str("gender") != null) u.gender = Math.max(0, Math.min(2, r.num("gender")));
        if (r.str("birthday") != null) u.birthday = birthday(r.str("birthday"), false);
        if (r.str("email") != null) changeEmail(u, r.str("email"), false);

        if (!u.active) {                              // first login: welcome points and the inviter's reward
            u.active = true;
            reward(u, EV_WELCOME, cfg.welcomePoints);
            Integer inviter = invitedBy.get(u.msisdn);
            if (inviter != null && users.containsKey(inviter)) reward(users.get(inviter), EV_INVITE, cfg.invitePoints);
        }
        String promo = r.str("promocode");
        if (promo != null) {
            String code = promo.trim().toUpperCase(Locale.ROOT);
            Integer points = cfg.promoCodes.get(code);
            if (points != null && u.promoUsed.add(code)) reward(u, EV_PROMO, points);
        }

        String dev = r.str("dev_id");
        if (dev != null) {
            userByDevice.put(dev, u.id);
            Integer guestId = guestByDevice.get(dev);
            if (guestId != null && prefs.containsKey(guestId)) {     // the guest's likes carry over
                Prefs mine = prefs(u.id), theirs = prefs.get(guestId);
                for (int id : theirs.liked) if (!mine.disliked.contains(id)) mine.liked.add(id);
                for (int id : theirs.disliked) if (!mine.liked.contains(id)) mine.disliked.add(id);
            }
        }
        if (r.str("app_id") != null) pushTokens.put("person:" + u.id, r.str("app_id"));

        byte[] key = new byte[16];
        random.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) hex.append(String.format("%02x", b));
        u.authKeys.add(hex.toString());
        return obj("auth_key", hex.toString(), "user_id", u.id);
    }

    private static String birthday(String s, boolean strict) {
        try {
            return LocalDate.parse(s.trim()).toString();
        } catch (DateTimeParseException e) {
            if (strict) throw fail("Неверная дата рождения");
            return null;
        }
    }

    /** A new address waits for confirmation by the link "sent" to it; the first confirmation earns points. */
    private void changeEmail(User u, String email, boolean strict) {
        email = email.trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            if (strict) throw fail("Неверный адрес электронной почты");
            return;
        }
        if (email.equalsIgnoreCase(u.email) || email.equalsIgnoreCase(u.emailNew)) return;
        u.emailNew = email;
        u.email = null;
        u.emailConfirm = 0;
        u.emailToken = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        // In this stub the confirmation link is only printed to standard output, whereas the app's
        // backend e-mails it to the new address.
        System.out.println("EMAIL to " + email + ": " + base + "/email/confirm?user=" + u.id + "&token=" + u.emailToken);
    }

    private String confirmEmail(Map<String, String> query) {
        User u = users.get(parseInt(query.get("user")));
        if (u == null || u.emailToken == null || !u.emailToken.equals(query.get("token")))
            return "Ссылка недействительна или уже использована.";
        u.email = u.emailNew;
        u.emailNew = null;
        u.emailToken = null;
        u.emailConfirm = 1;
        if (!u.emailRewarded) {
            u.emailRewarded = true;
            reward(u, EV_EMAIL, cfg.emailPoints);
        }
        return "Адрес " + u.email + " подтверждён.";
    }

    private static int parseInt(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ------------------------------------------------------------------ account

    JsonElement account(Req r) {
        User u = user(r);
        if (u == null) return new JsonObject();
        int fresh = 0;
        for (BonusTx t : bonusTxs) if (t.userId == u.id && t.activated == null) fresh++;
        return obj("user_id", u.id, "msisdn", u.msisdn, "fullname", u.fullname, "gender", u.gender, "birthday", u.birthday,
                "email", u.email, "email_new", u.emailNew, "email_confirm", u.emailConfirm, "balance", u.balance,
                "bonus_new", fresh, "avatar", u.avatar == null ? null : base + u.avatar, "vtype", u.vtype,
                "convert_bonus_rub", u.convertBonusRub);
    }

    JsonElement accountUpdate(Req r) {
        User u = member(r);
        if (r.str("convert_bonus_rub") != null) u.convertBonusRub = r.num("convert_bonus_rub") == 1 ? 1 : 0;
        if (r.str("birthday") != null) u.birthday = birthday(r.str("birthday"), true);
        if (r.str("email") != null) changeEmail(u, r.str("email"), true);
        if (r.params.containsKey("fullname")) u.fullname = r.str("fullname") == null ? null : r.str("fullname").trim();
        if (r.str("gender") != null) u.gender = Math.max(0, Math.min(2, r.num("gender")));
        Part image = r.file("image");
        if (image != null && image.data().length > 0) {
            u.avatar = "/img/avatar/" + u.id + "-" + next("avatar") + ".jpg";
            store(u.avatar, image, "image/jpeg");
        }
        return result(1);
    }

    /** A discount card comes with a completed profile. */
    JsonElement card(Req r) {
        User u = user(r);
        if (u == null || u.fullname == null) return obj("id", 0);
        JsonArray cats = new JsonArray();
        for (String c : cfg.discountCard.cats) cats.add(obj("title", c));
        return obj("id", u.id, "number", cfg.discountCard.numberPrefix + String.format("%08d", u.id),
                "owner", u.fullname, "created", CARD.format(Instant.now()), "cats", cats);
    }

    JsonElement rkeeperAccount(Req r) {
        User u = user(r);
        if (u == null) return new JsonObject();
        return obj("balance", round2(u.rkBalance), "price", cfg.rkeeper.price, "text", cfg.rkeeper.text);
    }

    /** Points to restaurant roubles ("rk") or back ("app"); credit is in the destination's units. */
    JsonElement rkeeperConvert(Req r) {
        User u = member(r);
        int credit = r.num("credit");
        if (credit <= 0) throw fail("Укажите сумму перевода");
        double price = cfg.rkeeper.price;
        Tx t;
        if ("rk".equals(r.str("convert_to"))) {
            int points = (int) Math.ceil(credit / price - 1e-9);
            if (points > u.balance) throw fail("Недостаточно баллов: нужно " + points + ", на счёте " + u.balance);
            u.rkBalance = round2(u.rkBalance + credit);
            t = book(u, TX_TO_RK, -points, null, null, null, 0);
        } else if ("app".equals(r.str("convert_to"))) {
            double roubles = round2(credit * price);
            if (roubles > u.rkBalance + 1e-9)
                throw fail(String.format(Locale.ROOT, "Недостаточно рублей на карте ресторанов: нужно %.2f, на карте %.2f", roubles, u.rkBalance));
            u.rkBalance = round2(u.rkBalance - roubles);
            t = book(u, TX_FROM_RK, credit, null, null, null, 0);
        } else {
            throw fail("Неизвестное направление перевода");
        }
        return obj("id", t.id, "transaction_type_id", t.type, "tr_value", t.value, "created", DAY.format(t.created),
                "balance", u.balance, "rk_balance", u.rkBalance);
    }

    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    JsonElement subscriptionGet(Req r) {
        User u = user(r);
        Map<String, Integer> subs = new LinkedHashMap<>();
        for (String channel : cfg.subscriptions.keySet()) subs.put(channel, u == null ? 0 : u.subscriptions.getOrDefault(channel, 0));
        return obj("1", subs);
    }

    JsonElement subscriptionUpdate(Req r) {
        User u = member(r);
        for (String channel : cfg.subscriptions.keySet()) {
            String v = r.str("subscr_1" + channel);
            if (v != null) u.subscriptions.put(channel, "1".equals(v.trim()) ? 1 : 0);
        }
        return result(1);
    }

    // ------------------------------------------------------------------ bonuses

    private boolean visible(Seed.Bonus b) { return !b.hidden && stockLeft.getOrDefault(b.id, 1) > 0; }

    private JsonObject bonusJson(Seed.Bonus b, boolean details) {
        Seed.Place p = places.get(b.placeId);
        JsonObject o = obj("id", b.id, "title", b.title, "price", b.price, "image", img("bonus/" + b.id + ".png"),
                "place_id", b.placeId, "place_title", p == null ? null : p.title, "bonus_type_id", b.bonusTypeId,
                "date_end", iso(bonusDateEnd), "left", stockLeft.get(b.id));
        if (details) o.addProperty("text", b.text);
        return o;
    }

    JsonElement bonusList(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Bonus b : bonuses.values()) if (visible(b)) list.add(bonusJson(b, false));
        return limit(list, r);
    }

    JsonElement bonusGet(Req r) { return bonusJson(bonus(r.num("id")), true); }

    JsonElement bonusRequest(Req r) {
        User u = member(r);
        Seed.Bonus b = bonus(r.num("id"));
        if (b.hidden) throw fail("Этот бонус можно только выиграть");
        if (b.bonusTypeId == LUCKY_TYPE) throw fail("Этот бонус разыгрывается кнопкой удачи");
        if (!visible(b)) throw fail("Бонус закончился");
        if (b.perUser > 0 && bonusTxs.stream().filter(t -> t.userId == u.id && t.bonusId == b.id).count() >= b.perUser)
            throw fail("Вы уже получили этот бонус");
        if (u.balance < b.price) {
            JsonObject o = obj("result", 0, "activated", 0, "balance", u.balance);
            o.addProperty("message", "Недостаточно баллов: нужно " + b.price + ", на счёте " + u.balance);
            return o;
        }
        BonusTx t = takeBonus(u, b, b.price);
        if (b.bonusTypeId == INSTANT_TYPE) t.activated = Instant.now();
        return obj("result", 1, "activated", t.activated != null ? 1 : 0, "transaction_num", t.trNum, "balance", u.balance);
    }

    /** Pays for a bonus (if it has a price) and records it for the user; a run-out bonus leaves the catalogue. */
    private BonusTx takeBonus(User u, Seed.Bonus b, int price) {
        if (price > 0) book(u, TX_BONUS, -price, b.placeId, null, b.id, 0);
        BonusTx t = new BonusTx(next("bonus_tx"), u.id, b.id, price, 100000 + next("tr_num"));
        bonusTxs.add(t);
        Integer left = stockLeft.get(b.id);
        if (left != null) {
            stockLeft.put(b.id, left - 1);
            if (left - 1 == 0) {
                bump("bonus");
                if (!hasBonus(b.placeId)) bump("places");
            }
        }
        return t;
    }

    /** The cashier's code confirms the oldest not-yet-activated purchase of that bonus by that phone. */
    JsonElement bonusActivate(Req r) {
        User u = usersByPhone.get(phone(r));
        if (u == null) throw fail("Пользователь с таким номером не найден");
        Seed.Bonus b = bonus(r.num("bonus_id"));
        BonusTx pending = null;
        for (BonusTx t : bonusTxs)
            if (t.userId == u.id && t.bonusId == b.id && t.activated == null) { pending = t; break; }
        if (pending == null) throw fail("Нет бонуса, ожидающего подтверждения");
        String code = r.str("code");
        // a wrong code is an answer, as too few points are for bonus/request: result 0 and the reason
        if (code == null || !code.trim().equals(b.cashierCode)) return obj("result", 0, "message", "Неверный код подтверждения");
        pending.activated = Instant.now();
        return obj("result", 1, "activated", 1, "transaction_num", pending.trNum);
    }

    /** The lucky button: pays its price, then the user's next prize in the seed's cycle (0 = no prize). */
    JsonElement luckyButton(Req r) {
        User u = member(r);
        Seed.Bonus lucky = bonus(cfg.lucky.bonusId);
        if (u.balance < lucky.price) throw fail("Недостаточно баллов: нужно " + lucky.price + ", на счёте " + u.balance);
        book(u, TX_BONUS, -lucky.price, lucky.placeId, null, lucky.id, 0);
        List<Integer> prizes = cfg.lucky.prizes;
        int prizeId = prizes.isEmpty() ? 0 : prizes.get(u.luckyPresses++ % prizes.size());
        if (prizeId == 0) return obj("result", 0, "balance", u.balance);
        Seed.Bonus prize = bonus(prizeId);
        BonusTx t = takeBonus(u, prize, 0);
        Seed.Place p = places.get(prize.placeId);
        JsonObject gift = obj("transaction_id", t.id, "id", prize.id, "bonus_id", prize.id, "title", prize.title,
                "image", img("bonus/" + prize.id + ".png"), "text", prize.text, "place_id", prize.placeId,
                "place_title", p == null ? null : p.title);
        return obj("result", 1, "transaction_num", t.trNum, "gift", gift, "balance", u.balance);
    }

    JsonElement bonusTransactions(Req r) {
        User u = user(r);
        if (u == null) return new JsonArray();
        boolean activated = r.num("activated") == 1;
        List<JsonObject> list = new ArrayList<>();
        for (int i = bonusTxs.size() - 1; i >= 0; i--) {
            BonusTx t = bonusTxs.get(i);
            if (t.userId != u.id || (t.activated != null) != activated) continue;
            Seed.Bonus b = bonuses.get(t.bonusId);
            Seed.Place p = places.get(b.placeId);
            list.add(obj("id", t.id, "bonus_id", b.id, "title", b.title, "image", img("bonus/" + b.id + ".png"),
                    "tr_num", String.valueOf(t.trNum), "bonus", t.price, "bonus_type_id", b.bonusTypeId,
                    "activated", t.activated != null ? 1 : 0, "activated_time", iso(t.activated), "created", iso(t.created),
                    "place_id", b.placeId, "place_title", p == null ? null : p.title));
        }
        return limit(list, r);
    }

    // ------------------------------------------------------------------ ledger

    JsonElement transactions(Req r) {
        User u = user(r);
        if (u == null) return new JsonArray();
        List<JsonObject> list = new ArrayList<>();
        for (int i = ledger.size() - 1; i >= 0; i--) {
            Tx t = ledger.get(i);
            if (t.userId != u.id) continue;
            JsonObject o = obj("id", t.id, "transaction_type_id", t.type, "tr_value", t.value, "created", iso(t.created),
                    "receipt_id", t.receiptId);
            if (t.placeId != null) o.add("place", obj("id", t.placeId, "title", places.get(t.placeId).title));
            if (t.receiptId != null) o.add("receipt", receiptJson(receipts.get(t.receiptId)));
            if (t.bonusId != null) o.add("bonus", obj("id", t.bonusId, "title", bonuses.get(t.bonusId).title));
            if (t.eventId != 0) o.add("event", obj("id", t.eventId, "title", title(seed.transactionEvents, t.eventId)));
            list.add(o);
        }
        return limit(list, r);
    }

    JsonElement transactionTypes(Req r) { return named(seed.transactionTypes); }

    JsonElement transactionEvents(Req r) { return named(seed.transactionEvents); }

    // ------------------------------------------------------------------ receipts

    private JsonObject receiptJson(Receipt rc) {
        return obj("id", rc.id, "status_id", rc.status, "sum", rc.sum == null ? null : rc.sum.doubleValue(),
                "purchased", iso(rc.purchased), "receipt_status", title(seed.receiptStatuses, rc.status),
                "receipt_error", rc.status == RC_REFUSED ? title(seed.receiptErrors, rc.errorId) : null,
                "error_id", rc.errorId, "place_id", rc.placeId, "image", img("receipt/" + rc.id + ".png"));
    }

    /** The QR text sent as qrdata; verifyqr's loader URL-encodes it once more than the form, so it is decoded again. */
    private static ReceiptText.Qr qr(Req r, boolean encodedTwice) {
        String s = r.str("qrdata");
        if (s == null) return null;
        if (encodedTwice) s = StubServer.urlDecode(s);      // a stray '%': it was plain text after all
        return ReceiptText.parseQr(s);
    }

    private Seed.Place placeByFiscalDrive(String fn) {
        if (fn == null) return null;
        for (Seed.Place p : places.values()) if (fn.equals(p.fn)) return p;
        return null;
    }

    /** Points for a receipt: 1 per rub_per_point roubles, times the place's running offer multiplier. */
    private int[] points(Seed.Place p, BigDecimal sum) {
        int base = sum.divide(BigDecimal.valueOf(cfg.rubPerPoint), 0, RoundingMode.FLOOR).intValue();
        int multiplier = 1;
        LocalDate today = LocalDate.now(zone);
        for (Seed.Offer o : offers.values())
            if (o.placeId == p.id && o.pointsMultiplier > 1 && !today.isBefore(LocalDate.parse(o.periodFrom)) && !today.isAfter(LocalDate.parse(o.periodTo)))
                multiplier = Math.max(multiplier, o.pointsMultiplier);
        return new int[]{base * multiplier, multiplier > 1 ? TX_OFFER_PURCHASE : TX_PURCHASE};
    }

    /** Settles a receipt whose place, sum and time are known: credited, or refused with a reason. */
    private void settle(Receipt rc, User u) {
        Seed.Place p = rc.placeId == null ? null : places.get(rc.placeId);
        boolean duplicate = receipts.values().stream().anyMatch(o -> o != rc && o.status == RC_CREDITED
                && o.placeId != null && o.placeId.equals(rc.placeId) && rc.sum.compareTo(o.sum) == 0 && rc.purchased.equals(o.purchased));
        if (p == null || p.fn == null) refuse(rc, ERR_NOT_PARTNER);
        else if (duplicate) refuse(rc, ERR_DUPLICATE);
        else {
            int[] pt = points(p, rc.sum);
            rc.status = RC_CREDITED;
            rc.errorId = 0;
            rc.tx.type = pt[1];
            rc.tx.value = pt[0];
            u.balance += pt[0];
        }
    }

    private void refuse(Receipt rc, int error) {
        rc.status = RC_REFUSED;
        rc.errorId = error;
    }

    private Receipt newReceipt(User u, Integer placeId) {
        Receipt rc = new Receipt(next("receipt"), u.id);
        rc.placeId = placeId;
        receipts.put(rc.id, rc);
        rc.tx = book(u, TX_PURCHASE, 0, placeId, rc.id, null, 0);
        return rc;
    }

    /** res: 1 = a new purchase receipt, 2 = already registered, 3 = not a purchase (a refund etc.). */
    JsonElement verifyQr(Req r) {
        ReceiptText.Qr q = qr(r, true);
        if (q == null) throw fail("Это не QR-код кассового чека");
        int res = qrOwners.containsKey(q.key()) ? 2 : q.kind() != 1 ? 3 : 1;
        return obj("res", res);
    }

    JsonElement sendQr(Req r) {
        User u = member(r);
        ReceiptText.Qr q = qr(r, false);
        if (q == null) throw fail("Это не QR-код кассового чека");
        if (qrOwners.containsKey(q.key())) throw fail("Этот чек уже зарегистрирован");
        if (q.kind() != 1) throw fail("Баллы начисляются только за чеки покупки");
        Seed.Place p = placeByFiscalDrive(q.fn());
        Receipt rc = newReceipt(u, p == null ? null : p.id);
        rc.qr = q;
        rc.sum = q.sum();
        rc.purchased = q.time();
        qrOwners.put(q.key(), rc.id);
        settle(rc, u);
        return obj("id", rc.id, "status_id", rc.status, "points", rc.tx.value);
    }

    /** The photo upload: a new receipt waiting for recognition, or a new photo of a refused/pending one. */
    JsonElement receiptCreate(Req r) {
        User u = member(r);
        Part image = r.file("image");
        if (image == null || image.data().length == 0) throw fail("Нет фотографии чека");
        int again = r.num("receiptId") > 0 ? r.num("receiptId") : r.num("receipt_id");
        Receipt rc;
        if (again > 0) {
            rc = receipts.get(again);
            if (rc == null || rc.userId != u.id) throw fail("Чек не найден");
            if (rc.status == RC_CREDITED) throw fail("Баллы за этот чек уже начислены");
            rc.status = RC_PENDING;
            rc.errorId = 0;
        } else {
            rc = newReceipt(u, null);
        }
        ReceiptText.Qr q = qr(r, false);
        if (q != null && !qrOwners.containsKey(q.key())) {
            rc.qr = q;
            qrOwners.put(q.key(), rc.id);
        }
        rc.image = "/img/receipt/" + rc.id + ".png";
        store(rc.image, image, "image/png");
        return obj("id", rc.id);
    }

    private Receipt ownReceipt(int id, int userId) {
        Receipt rc = receipts.get(id);
        if (rc == null || rc.userId != userId) throw fail("Чек не найден");
        return rc;
    }

    /**
     * Recognises sum, date, time and shop from the OCR text, else from the photo itself (read here as
     * the text its bytes carry: a stand-in camera writes the receipt's text), falling back to a QR
     * sent with the photo.
     */
    JsonElement validate(Req r) {
        User u = users.get(r.num("user_id"));
        if (u == null) throw fail("Пользователь не найден");
        Receipt rc = ownReceipt(r.num("receipt_id"), u.id);
        String ocr = r.str("ocrdata");
        if (ocr == null && rc.image != null) ocr = new String(uploads.get(rc.image).data(), StandardCharsets.UTF_8);
        ReceiptText.Qr q = rc.qr;
        BigDecimal sum = ReceiptText.total(ocr);
        if (sum == null && q != null) sum = q.sum();
        LocalDate date = ReceiptText.date(ocr);
        LocalTime time = ReceiptText.time(ocr);
        if (date == null && q != null) date = q.time().toLocalDate();
        if (time == null && q != null) time = q.time().toLocalTime();
        JsonArray shop = new JsonArray();
        Seed.Place p = placeByFiscalDrive(ReceiptText.fiscalDrive(ocr));
        if (p == null && q != null) p = placeByFiscalDrive(q.fn());
        if (p == null && ocr != null) p = placeNamedIn(ocr);
        if (p != null) shop.add(obj("id", p.id, "title", p.title));
        JsonObject data = obj("summ", sum == null ? "" : sum.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                "date", date == null ? "" : date.toString(),
                "time", time == null ? "" : time.toString().substring(0, 5), "shop", shop);
        return obj("result", obj("need_confirm", 1, "receipt_id", String.valueOf(rc.id), "data", data));
    }

    /** A place whose name (the part in «», or the whole title) appears in the text. */
    private Seed.Place placeNamedIn(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        for (Seed.Place p : places.values()) {
            String name = p.title;
            int q1 = name.indexOf('«'), q2 = name.indexOf('»');
            if (q1 >= 0 && q2 > q1) name = name.substring(q1 + 1, q2);
            if (t.contains(name.toLowerCase(Locale.ROOT))) return p;
        }
        return null;
    }

    /** The user's confirmed fields settle the receipt; a field the user struck out asks for a new photo. */
    JsonElement confirm(Req r) {
        User u = member(r);
        Receipt rc = ownReceipt(r.num("receipt_id"), u.id);
        if (rc.status != RC_PENDING) throw fail("Чек уже обработан");
        JsonObject data = r.json != null && r.json.has("data") && r.json.get("data").isJsonObject() ? r.json.getAsJsonObject("data") : new JsonObject();
        BigDecimal sum = ReceiptText.money(text(data, "summ"));
        LocalDate date = ReceiptText.date(text(data, "date"));
        LocalTime time = ReceiptText.time(text(data, "time"));
        Seed.Place p = null;
        if (data.has("shop") && data.get("shop").isJsonArray() && !data.getAsJsonArray("shop").isEmpty()) {
            JsonObject s = data.getAsJsonArray("shop").get(0).getAsJsonObject();
            if (s.has("id") && !s.get("id").isJsonNull()) p = places.get(s.get("id").getAsInt());
            if (p == null && s.has("title") && !s.get("title").isJsonNull()) p = placeNamedIn(s.get("title").getAsString());
        }
        if (sum == null) refuse(rc, ERR_NO_SUM);
        else if (date == null) refuse(rc, ERR_NO_DATE);
        else if (p == null) refuse(rc, ERR_UNREADABLE);
        else {
            rc.sum = sum;
            rc.purchased = date.atTime(time == null ? LocalTime.NOON : time);
            rc.placeId = p.id;
            rc.tx.placeId = p.id;
            settle(rc, u);
        }
        return result(1);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    JsonElement receiptGet(Req r) {
        User u = member(r);
        Receipt rc = ownReceipt(r.num("id"), u.id);
        return receiptJson(rc);
    }

    JsonElement receiptStatuses(Req r) { return named(seed.receiptStatuses); }

    JsonElement videoCreate(Req r) {
        User u = member(r);
        Part video = r.file("image");
        if (video == null || video.data().length == 0) throw fail("Нет видеофайла");
        int id = next("video");
        store("/video/" + id + ".mp4", video, "video/mp4");
        return obj("id", id);
    }

    // ------------------------------------------------------------------ polls

    private Seed.Poll pollFor(Seed.Place p) {
        Seed.Poll fallback = null;
        for (Seed.Poll poll : seed.polls) {
            if (poll.cats.isEmpty()) { if (fallback == null) fallback = poll; }
            else if (poll.cats.contains(p.catId)) return poll;
        }
        return fallback;
    }

    /** A poll about the shop of a credited receipt, until the user answers it. */
    JsonElement pollGet(Req r) {
        User u = user(r);
        if (u == null) return new JsonObject();
        Receipt rc = receipts.get(r.num("receipt_id"));
        if (rc == null || rc.userId != u.id || rc.status != RC_CREDITED || rc.placeId == null) return new JsonObject();
        Seed.Place p = places.get(rc.placeId);
        Seed.Poll poll = pollFor(p);
        if (poll == null || pollAnswers.containsKey(u.id + "/" + rc.id + "/" + poll.id)) return new JsonObject();
        return obj("id", poll.id, "title", poll.title, "shop", p.title, "image", img("place/" + p.id + ".png"));
    }

    JsonElement pollRate(Req r) {
        User u = member(r);
        int pollId = r.num("poll_id");
        if (seed.polls.stream().noneMatch(p -> p.id == pollId)) throw fail("Опрос не найден");
        int rating = r.num("rating");
        if (rating < 1 || rating > 5) throw fail("Оценка должна быть от 1 до 5");
        int receiptId = r.num("receipt_id");
        if (receiptId > 0) ownReceipt(receiptId, u.id);
        String key = u.id + "/" + receiptId + "/" + pollId;
        if (pollAnswers.containsKey(key)) throw fail("Вы уже ответили на этот опрос");
        pollAnswers.put(key, rating);
        return result(1);
    }

    // ------------------------------------------------------------------ places, map, routes

    private boolean hasBonus(int placeId) { return bonuses.values().stream().anyMatch(b -> b.placeId == placeId && visible(b)); }
    private boolean hasOffer(int placeId) { return offers.values().stream().anyMatch(o -> o.placeId == placeId); }

    JsonElement placeList(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Place p : places.values())
            list.add(obj("id", p.id, "title", p.title, "cat_id", p.catId, "cats", p.cats, "type_id", p.typeId,
                    "floor", p.floor, "mapcode", p.mapcode, "place_num", p.placeNum, "has_bonus", hasBonus(p.id) ? 1 : 0,
                    "has_offer", hasOffer(p.id) ? 1 : 0, "tags", p.tags, "top", p.top, "hours", p.hours,
                    "preview", img("place/" + p.id + "/preview.png"), "logo", img("place/" + p.id + ".png"),
                    "fav_logo", img("place/" + p.id + "/fav.png")));
        return limit(list, r);
    }

    JsonElement placeCategories(Req r) { return named(seed.placeCategories); }

    JsonElement placeTypes(Req r) { return named(seed.placeTypes); }

    JsonElement placeGet(Req r) {
        Seed.Place p = place(r.num("id"));
        Map<Integer, Integer> votes = ratings.getOrDefault(p.id, Map.of());
        double total = p.rating * p.votes;
        for (int v : votes.values()) total += v;
        int count = p.votes + votes.size();
        double rating = count == 0 ? 0 : Math.round(total / count * 10) / 10.0;
        int who = person(r);
        return obj("id", p.id, "title", p.title, "rating", rating, "votes", count, "my_rate", votes.get(who),
                "hours", p.hours, "preview", img("place/" + p.id + "/preview.png"), "logo", img("place/" + p.id + ".png"),
                "description", p.description, "mapcode", p.mapcode, "place_num", p.placeNum, "floor", p.floor,
                "phones", p.phones, "site", p.site, "cat_id", p.catId, "type_id", p.typeId,
                "has_bonus", hasBonus(p.id) ? 1 : 0, "has_offer", hasOffer(p.id) ? 1 : 0);
    }

    JsonElement placeRate(Req r) {
        User u = member(r);
        Seed.Place p = place(r.num("place_id"));
        int rate = r.num("rate");
        if (rate < 1 || rate > 5) throw fail("Оценка должна быть от 1 до 5");
        ratings.computeIfAbsent(p.id, k -> new HashMap<>()).put(u.id, rate);
        return result(1);
    }

    JsonElement placeMap(Req r) {
        int floor = r.num("floor");
        Seed.Floor f = seed.floors.stream().filter(x -> x.floor == floor).findFirst().orElseThrow(() -> fail("Нет такого этажа: " + floor));
        JsonArray placeArr = new JsonArray();
        for (Seed.Place p : places.values()) {
            if (p.floor != floor) continue;
            placeArr.add(obj("id", p.id, "title", p.title, "mapcode", p.mapcode,
                    "image", obj("url", img("place/" + p.id + ".png"), "x", p.x, "y", p.y, "width", p.width, "height", p.height)));
        }
        JsonArray overlay = new JsonArray();
        for (Seed.Shape s : f.overlay)
            overlay.add(obj("mapcode", s.mapcode, "title", s.title, "x", s.x, "y", s.y, "width", s.width, "height", s.height));
        return obj("id", floor, "floor", floor, "title", f.title, "width", f.width, "height", f.height, "places", placeArr, "overlay", overlay);
    }

    JsonElement route(Req r) { return routes.route(r.str("from"), r.str("to")); }

    JsonElement lift(Req r) { return routes.nearestLift(r.str("code")); }

    // ------------------------------------------------------------------ favourites

    private JsonObject favJson(Seed.Place p) {
        return obj("id", p.id, "title", p.title, "fav_logo", img("place/" + p.id + "/fav.png"));
    }

    JsonElement favAvailable(Req r) {
        JsonArray a = new JsonArray();
        for (Seed.Place p : places.values()) a.add(favJson(p));
        return a;
    }

    JsonElement favUser(Req r) { return favList(r, true); }

    JsonElement dislikeUser(Req r) { return favList(r, false); }

    private JsonElement favList(Req r, boolean liked) {
        int who = person(r);
        JsonArray a = new JsonArray();
        if (who == 0 || !prefs.containsKey(who)) return a;
        Prefs pr = prefs.get(who);
        for (int id : liked ? pr.liked : pr.disliked) a.add(favJson(places.get(id)));
        return a;
    }

    JsonElement favAdd(Req r) { return favAdd(r, true); }

    JsonElement dislikeAdd(Req r) { return favAdd(r, false); }

    /** places=[12,13]: into one set, out of the other. */
    private JsonElement favAdd(Req r, boolean liked) {
        int who = person(r);
        if (who == 0) throw fail("Не удалось определить пользователя");
        String list = r.str("places");
        if (list == null) throw fail("Не указаны места");
        List<Integer> ids = new ArrayList<>();
        try {
            for (JsonElement x : JsonParser.parseString(list.trim().startsWith("[") ? list : "[" + list + "]").getAsJsonArray())
                ids.add(x.getAsInt());
        } catch (RuntimeException e) {
            throw fail("Неверный список мест: " + list);
        }
        for (int id : ids) place(id);
        Prefs pr = prefs(who);
        for (int id : ids) {
            (liked ? pr.disliked : pr.liked).remove(id);
            (liked ? pr.liked : pr.disliked).add(id);
        }
        return result(1);
    }

    JsonElement favRemove(Req r) {
        int who = person(r);
        if (who == 0) throw fail("Не удалось определить пользователя");
        int id = place(r.num("id")).id;
        Prefs pr = prefs(who);
        pr.liked.remove(id);
        pr.disliked.remove(id);
        return result(1);
    }

    // ------------------------------------------------------------------ offers

    private JsonObject offerJson(Seed.Offer o, boolean details) {
        Seed.Place p = places.get(o.placeId);
        LocalDate from = LocalDate.parse(o.periodFrom), to = LocalDate.parse(o.periodTo);
        JsonObject j = obj("id", o.id, "title", o.title, "image", img("offer/" + o.id + ".png"), "type_id", o.typeId,
                "place_id", o.placeId, "cat_id", p.catId, "place_title", p.title,
                "period_from", iso(from.atStartOfDay()), "period_to", iso(to.atTime(23, 59, 59)),
                "period_from_str", from.format(RU_DAY), "period_to_str", to.format(RU_DAY), "bonus_id", o.bonusId);
        if (details) {
            j.addProperty("mapcode", p.mapcode);
            j.addProperty("place_num", p.placeNum);
            j.addProperty("hours", p.hours);
            j.addProperty("text", o.text);
        }
        return j;
    }

    JsonElement offerTypes(Req r) { return named(seed.offerTypes); }

    JsonElement offerList(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Offer o : offers.values()) list.add(offerJson(o, false));
        return limit(list, r);
    }

    JsonElement offerGet(Req r) {
        Seed.Offer o = offers.get(r.num("id"));
        if (o == null) throw fail("Акция не найдена");
        return offerJson(o, true);
    }

    JsonElement offerMessages(Req r) {
        JsonArray a = new JsonArray();
        for (Seed.Message m : seed.messages)
            a.add(obj("id", m.id, "title", m.title, "text", m.text, "floor", m.floor, "mapcode", m.mapcode, "offer_id", m.offerId));
        return a;
    }

    // ------------------------------------------------------------------ parking

    JsonElement parkingSave(Req r) {
        User u = user(r);
        if (u == null) return result(0);
        String num = r.str("num");
        if (num == null || !Routes.PARKING.matcher(num.trim().toUpperCase(Locale.ROOT)).matches())
            throw fail("Неверный номер места, например C07-2");
        u.parkingNum = num.trim().toUpperCase(Locale.ROOT);
        u.parkingSaved = Instant.now();
        return result(1);
    }

    JsonElement parkingGet(Req r) {
        User u = user(r);
        if (u == null || u.parkingNum == null) return new JsonObject();
        return obj("num", u.parkingNum, "num_updated", iso(u.parkingSaved));
    }

    JsonElement parkingReset(Req r) {
        User u = user(r);
        if (u != null) { u.parkingNum = null; u.parkingSaved = null; }
        return result(1);
    }

    // ------------------------------------------------------------------ invites

    JsonElement inviteCheck(Req r) {
        User u = user(r);
        if (u == null) return obj("message", "Войдите в приложение, чтобы приглашать друзей");
        long msisdn = phone(r);
        User other = usersByPhone.get(msisdn);
        String message;
        if (msisdn == u.msisdn) message = "Это ваш собственный номер";
        else if (other != null && other.active) message = "Этот номер уже пользуется приложением";
        else if (invites.getOrDefault(u.id, Set.of()).contains(msisdn)) message = "Вы уже приглашали этот номер";
        else message = "Пригласите друга: когда он впервые войдёт в приложение, вы получите " + cfg.invitePoints + " баллов";
        return obj("message", message, "can_invite", message.startsWith("Пригласите") ? 1 : 0);
    }

    JsonElement inviteSend(Req r) {
        User u = user(r);
        if (u == null) return result(0);
        long msisdn = phone(r);
        User other = usersByPhone.get(msisdn);
        if (msisdn == u.msisdn || (other != null && other.active)) return result(0);
        invites.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(msisdn);
        invitedBy.putIfAbsent(msisdn, u.id);
        String text = r.str("message");
        sendSms(msisdn, text != null ? text : "Вас приглашают в приложение ТРЦ «Аллатор»");
        return result(1);
    }

    // ------------------------------------------------------------------ feedback

    JsonElement requestTypes(Req r) {
        JsonArray a = new JsonArray();
        for (Seed.Named t : seed.requestTypes) a.add(obj("id", t.id, "title", t.title, "name", t.title, "needs_place", t.needsPlace ? 1 : 0));
        return a;
    }

    JsonElement requestSend(Req r) {
        int typeId = r.num("type_id");
        Seed.Named type = seed.requestTypes.stream().filter(t -> t.id == typeId).findFirst().orElseThrow(() -> fail("Выберите тему обращения"));
        String text = r.str("request");
        if (text == null || text.isBlank()) throw fail("Напишите текст обращения");
        int placeId = r.num("place_id");
        if (placeId > 0) place(placeId);
        else if (type.needsPlace) throw fail("Выберите магазин");
        int userId = userId(r);
        String email = r.str("email");
        if (email == null && !users.containsKey(userId)) throw fail("Укажите электронную почту для ответа");
        int id = next("request");
        int n = 0;
        for (Part image : r.files("image")) store("/img/request/" + id + "-" + (++n) + ".png", image, "image/png");
        return obj("id", id, "code", "A-" + id);
    }

    // ------------------------------------------------------------------ service orders (user_id holds a guest id for guests)

    private Order activeOrder(int person, int serviceId) {
        Order found = null;
        for (Order o : orders.values()) if (o.personId == person && o.serviceId == serviceId) found = o;
        return found;
    }

    private JsonObject orderJson(Seed.Service s, int person, boolean details) {
        Seed.Place p = places.get(s.placeId);
        Order o = person > 0 ? activeOrder(person, s.id) : null;
        boolean booked = o != null && o.status != ORDER_CANCELLED;
        JsonObject j = obj("id", s.id, "title", s.title, "image", img("service/" + s.id + ".png"), "place_id", s.placeId,
                "place_title", p.title, "booked", booked ? 1 : 0, "status_id", o == null ? 0 : o.status,
                "status_title", o == null ? null : title(seed.orderStatuses, o.status), "order_id", o == null ? 0 : o.id,
                "time_booked", o == null ? null : o.time);
        if (details) {
            j.addProperty("image_large", img("service/" + s.id + ".png"));
            j.addProperty("showform", s.showform);
            j.addProperty("description", s.description);
            j.addProperty("phone", o == null ? s.phone : o.phone);
            j.addProperty("comment", o == null ? null : o.comment);
            j.addProperty("person_count", o == null ? 0 : o.persons);
        }
        return j;
    }

    JsonElement orderList(Req r) {
        int person = userId(r);
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Service s : services.values()) list.add(orderJson(s, person, false));
        int page = Math.max(0, r.num("page")), limit = r.num("limit") > 0 ? r.num("limit") : list.size();
        JsonArray a = new JsonArray();
        list.stream().skip((long) page * limit).limit(limit).forEach(a::add);
        return a;
    }

    private Seed.Service service(int id) {
        Seed.Service s = services.get(id);
        if (s == null) throw fail("Услуга не найдена");
        return s;
    }

    JsonElement orderDetail(Req r) {
        int person = userId(r);
        return orderJson(service(r.num("id")), person, true);
    }

    JsonElement orderBook(Req r) {
        int person = userId(r);
        if (person == 0) throw fail("Не удалось определить пользователя");
        Seed.Service s = service(r.num("id"));
        if (s.showform == 0) throw fail("Эту услугу можно заказать только по телефону");
        Order current = activeOrder(person, s.id);
        if (current != null && current.status != ORDER_CANCELLED) throw fail("Вы уже записаны на эту услугу");
        String phone = r.str("phone") == null ? "" : r.str("phone").replaceAll("\\D", "");
        if (phone.length() == 11 && (phone.startsWith("7") || phone.startsWith("8"))) phone = phone.substring(1);
        if (phone.length() != 10) throw fail("Укажите телефон из 10 цифр");
        String time = r.str("time");
        try {
            time = LocalDateTime.parse(time == null ? "" : time.trim(), ORDER).format(ORDER);
        } catch (DateTimeParseException e) {
            throw fail("Укажите дату и время записи");
        }
        Order o = new Order(next("order"), person, s.id);
        o.phone = phone;
        o.time = time;
        o.persons = Math.max(0, r.num("person"));
        o.comment = r.str("comment");
        orders.put(o.id, o);
        return obj("order_id", o.id);
    }

    JsonElement orderCancel(Req r) {
        int person = userId(r);
        Order o = orders.get(r.num("order_id"));
        if (o == null || o.personId != person) throw fail("Заказ не найден");
        o.status = ORDER_CANCELLED;
        return result(1);
    }

    // ------------------------------------------------------------------ GETs: images, pages, the e-mail link

    /** Bytes for a GET, or null (404): uploads as stored, seed images as plain squares, seed pages. */
    Asset get(String path, Map<String, String> query) {
        Asset stored = uploads.get(path);
        if (stored != null && path.startsWith("/img/")) return stored;
        if (path.matches("/img/(place|bonus|offer|service|receipt)/.+\\.(png|jpg)")) return new Asset(plain(path), "image/png");
        if (path.startsWith("/web/") && seed.pages.containsKey(path.substring(5)))
            return new Asset(seed.pages.get(path.substring(5)).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        if (path.equals("/email/confirm"))
            return new Asset(("<html><head><meta charset=\"utf-8\"></head><body><p>" + confirmEmail(query) + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        return null;
    }

    /** A 16x16 PNG of one plain colour chosen from the path, so different images differ. */
    private static byte[] plain(String path) {
        int[] pixels = new int[16 * 16];
        Arrays.fill(pixels, new Random(path.hashCode()).nextInt(1 << 24));
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 16, 16, pixels, 0, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
