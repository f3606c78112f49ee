// Stand-in for the app's backend (which can't be had here): the seed data, read once from
// /stubserver/mall.json on the class path into these plain classes (snake_case keys).
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Seed {
    Settings settings;
    ServiceData serviceData;
    Map<String, String> pages = new LinkedHashMap<>();
    List<Named> placeCategories, placeTypes, offerTypes, orderStatuses;
    List<Named> transactionTypes, transactionEvents, receiptStatuses, receiptErrors, requestTypes;
    List<Floor> floors;
    Graph graph;
    List<Place> places;
    List<Offer> offers;
    List<Message> messages;
    List<Bonus> bonuses;
    List<Service> services;
    List<Poll> polls;

    static final class Settings {
        String timezone;
        int welcomePoints, rubPerPoint, invitePoints, emailPoints, defaultVtype;
        Map<String, Integer> promoCodes = new LinkedHashMap<>();
        Rkeeper rkeeper;
        Lucky lucky;
        DiscountCard discountCard;
        Map<String, Integer> subscriptions = new LinkedHashMap<>();
        String bonusDateEnd;
    }
    static final class Rkeeper { double price, startBalance; String text; }
    static final class Lucky { int bonusId; List<Integer> prizes = new ArrayList<>(); }
    static final class DiscountCard { String numberPrefix; List<String> cats = new ArrayList<>(); }

    static final class ServiceData { String about, webLink, rulesLink, parking; int receiptButton; }

    static class Named { int id; String title; boolean needsPlace; }

    /** A rectangle on a floor plan with the graph node it is reached from. */
    static class Shape { String mapcode, title, node; int x, y, width, height; }
    static final class Floor { int floor, width, height; String title; List<Shape> overlay = new ArrayList<>(); }

    static final class Graph {
        double floorChangeCost;
        String parkingNode;                       // e.g. "{level}.p{letter}"
        List<Lift> lifts = new ArrayList<>();
        List<Node> nodes = new ArrayList<>();
        List<List<String>> edges = new ArrayList<>();
    }
    static final class Lift { String mapcode; List<String> nodes = new ArrayList<>(); }
    static final class Node { String id; int floor; double x, y; }

    static final class Place extends Shape {
        int id, catId, typeId, floor, top, votes;
        List<Integer> cats = new ArrayList<>();
        String placeNum, hours, phones, site, description, tags, fn;
        double rating;
    }
    static final class Offer {
        int id, typeId, placeId, bonusId, pointsMultiplier;
        String title, text, periodFrom, periodTo;
    }
    static final class Message { int id, floor, offerId; String title, text, mapcode; }
    static final class Bonus {
        int id, price, bonusTypeId, placeId, stock, perUser;   // stock 0 = unlimited, perUser 0 = no limit
        boolean hidden;                                       // a lucky-button prize only
        String title, text, cashierCode;
    }
    static final class Service { int id, placeId, showform; String title, description, phone; }
    static final class Poll { int id; String title; List<Integer> cats = new ArrayList<>(); }

    static Seed load() {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (InputStream in = Seed.class.getResourceAsStream("/stubserver/mall.json")) {
            if (in == null) throw new IllegalStateException("/stubserver/mall.json is not on the class path");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, Seed.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed", e);
        }
    }
}
