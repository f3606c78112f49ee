package com.allator.dao;

import android.content.Context;

import com.allator.beans.AMap;
import com.allator.beans.AvailableFavorite;
import com.allator.beans.BeaconInfo;
import com.allator.beans.Bonus;
import com.allator.beans.BonusDetails;
import com.allator.beans.DiscountCard;
import com.allator.beans.Favorite;
import com.allator.beans.MapOverlay;
import com.allator.beans.Offer;
import com.allator.beans.OfferDetails;
import com.allator.beans.OfferType;
import com.allator.beans.Place;
import com.allator.beans.PlaceCategory;
import com.allator.beans.PlaceDetails;
import com.allator.beans.PlaceLogo;
import com.allator.beans.PlaceMap;
import com.allator.beans.PlaceType;
import com.allator.beans.ReceiptStatus;
import com.allator.beans.ServiceData;
import com.allator.beans.ServiceOrder;
import com.allator.beans.ServiceOrderDetails;
import com.allator.beans.Status;
import com.allator.beans.Transaction;
import com.allator.beans.TransactionEvent;
import com.allator.beans.TransactionType;
import com.allator.beans.UserInfo;
import com.allator.beans.Yabonus;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Reads and writes the local database for loaders and screens. Holds the one DatabaseHelper, which
 * is opened again on demand after a release, since services and response handlers can outlive
 * MainActivity.
 */
public class DaoUtils {

    private static final int STATUS_ID = 1;
    private static final int BONUS_PAGE_SIZE = 20;
    private static final Locale RUSSIAN = new Locale("ru");

    private static Context context;
    private static DatabaseHelper dbHelper;

    public static void initDataBaseHelper(Context ctx) {
        context = ctx.getApplicationContext();
        getDbHelper();
    }

    public static synchronized void releaseDataBaseHelper() {
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    public static synchronized DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return dbHelper;
    }

    // ---- user

    /**
     * The row of this device, or null when there is none yet.
     */
    public static UserInfo getUserInfo(String deviceId) {
        return getDbHelper().getUserDao().queryForId(deviceId);
    }

    public static void createOrUpdateUserInfo(UserInfo userInfo) {
        getDbHelper().getUserDao().createOrUpdate(userInfo);
    }

    // ---- update status

    /**
     * The stored status (row 1), or null before the first check.
     */
    public static synchronized Status readStatus() {
        return daoOf(Status.class).queryForId(STATUS_ID);
    }

    public static synchronized void writeStatus(Status status) {
        daoOf(Status.class).createOrUpdate(status);
    }

    /**
     * Marks a data set as loaded at the version last received.
     */
    public static synchronized void updateStatus(Status.TAG tag) {
        Status status = readStatus();
        if (status == null) {
            status = new Status();
            status.setId(STATUS_ID);
        }
        status.setLoaded(tag);
        writeStatus(status);
    }

    /**
     * Stores the received versions, keeping the loaded versions and flags, and returns the tags
     * whose received version differs from the loaded one (all of them on the first run).
     */
    public static synchronized List<Status.TAG> checkStatus(Status received) {
        Status stored = readStatus();
        if (stored != null) {
            received.keepLocal(stored);
        }
        received.setId(STATUS_ID);
        writeStatus(received);
        List<Status.TAG> tags = new ArrayList<>();
        for (Status.TAG tag : Status.TAG.values()) {
            if (received.isChanged(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Like checkStatus, for one tag: true when it needs loading.
     */
    public static boolean checkStatusByTag(Status received, Status.TAG tag) {
        return checkStatus(received).contains(tag);
    }

    // ---- gifts

    public static int countBonuses() {
        return (int) getDbHelper().getBonusDao().countOf();
    }

    /**
     * Refreshes the stored gifts in place: received ones are created or updated, the rest deleted.
     */
    public static void writeBonuses(final List<Bonus> bonuses) {
        final RuntimeExceptionDao<Bonus, Integer> dao = getDbHelper().getBonusDao();
        dao.callBatchTasks(() -> {
            Set<Integer> ids = new HashSet<>();
            if (bonuses != null) {
                for (Bonus bonus : bonuses) {
                    dao.createOrUpdate(bonus);
                    ids.add(bonus.getId());
                }
            }
            DeleteBuilder<Bonus, Integer> delete = dao.deleteBuilder();
            if (!ids.isEmpty()) {
                delete.where().notIn("id", ids);
            }
            delete.delete();
            return null;
        });
    }

    /**
     * First fill: empties the table and inserts the received gifts.
     */
    public static void writeBonuses2(List<Bonus> bonuses) {
        replaceAll(getDbHelper().getBonusDao(), bonuses);
    }

    public static List<Bonus> readBonuses() {
        return getDbHelper().getBonusDao().queryForAll();
    }

    /**
     * One page of gifts by id, pages counted from 0; an empty list past the end.
     */
    public static List<Bonus> readBonuses(final int page) {
        return run(() -> getDbHelper().getBonusDao().queryBuilder().orderBy("id", true)
                .offset((long) page * BONUS_PAGE_SIZE).limit((long) BONUS_PAGE_SIZE).query());
    }

    public static BonusDetails readBonusDetails(int id) {
        return getDbHelper().getBonusDetailsDao().queryForId(id);
    }

    public static void createOrUpdateBonusDetails(BonusDetails bonusDetails) {
        getDbHelper().getBonusDetailsDao().createOrUpdate(bonusDetails);
    }

    // ---- places

    public static void writePlaces(List<Place> places) {
        replaceAll(getDbHelper().getPlaceDao(), places);
    }

    public static List<Place> readPlaces() {
        return getDbHelper().getPlaceDao().queryForAll();
    }

    public static Place readPlace(int id) {
        return getDbHelper().getPlaceDao().queryForId(id);
    }

    /**
     * Places whose main category, or one of whose categories, is categoryId.
     */
    public static List<Place> readPlacesIncludedCategoryOnly(int categoryId) {
        return filterPlaces(categoryId, true);
    }

    /**
     * All places but those of readPlacesIncludedCategoryOnly(categoryId).
     */
    public static List<Place> readPlacesExcludedCategory(int categoryId) {
        return filterPlaces(categoryId, false);
    }

    private static List<Place> filterPlaces(int categoryId, boolean included) {
        List<Place> found = new ArrayList<>();
        for (Place place : readPlaces()) {
            boolean inCategory = place.getCatId() == categoryId
                    || (place.getCats() != null && place.getCats().contains(categoryId));
            if (inCategory == included) {
                found.add(place);
            }
        }
        return found;
    }

    /**
     * Places whose title or tags contain the query, which comes lower-cased. Matched here rather
     * than with SQL LIKE, which ignores case for Latin letters only.
     */
    public static List<Place> search(String query) {
        return searchPlaces(query, true, true);
    }

    public static List<Place> searchByTitle(String query) {
        return searchPlaces(query, true, false);
    }

    public static List<Place> searchByTags(String query) {
        return searchPlaces(query, false, true);
    }

    private static List<Place> searchPlaces(String query, boolean byTitle, boolean byTags) {
        List<Place> found = new ArrayList<>();
        for (Place place : readPlaces()) {
            if ((byTitle && contains(place.getTitle(), query)) || (byTags && contains(place.getTags(), query))) {
                found.add(place);
            }
        }
        return found;
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(RUSSIAN).contains(query);
    }

    public static PlaceDetails readPlaceDetails(int id) {
        return getDbHelper().getPlaceDetailsDao().queryForId(id);
    }

    public static void createOrUpdatePlaceDetails(PlaceDetails placeDetails) {
        getDbHelper().getPlaceDetailsDao().createOrUpdate(placeDetails);
    }

    public static void writePlaceCategories(List<PlaceCategory> placeCategories) {
        replaceAll(getDbHelper().getPlaceCategoryDao(), placeCategories);
    }

    public static List<PlaceCategory> readPlaceCategories() {
        return getDbHelper().getPlaceCategoryDao().queryForAll();
    }

    public static void writePlaceTypes(List<PlaceType> placeTypes) {
        replaceAll(daoOf(PlaceType.class), placeTypes);
    }

    // ---- offers

    public static void writeOffers(List<Offer> offers) {
        replaceAll(daoOf(Offer.class), offers);
    }

    /**
     * Offers of one place; all offers for a placeId of 0 or less.
     */
    public static List<Offer> readOffers(int placeId) {
        return readOffers(0, placeId, 0);
    }

    /**
     * Offers of a type, place and category; a value of 0 or less drops that condition.
     */
    public static List<Offer> readOffers(int offerType, int placeId, int categoryId) {
        Map<String, Object> values = new HashMap<>();
        if (offerType > 0) values.put("typeId", offerType);
        if (placeId > 0) values.put("placeId", placeId);
        if (categoryId > 0) values.put("catId", categoryId);
        RuntimeExceptionDao<Offer, Integer> dao = daoOf(Offer.class);
        return values.isEmpty() ? dao.queryForAll() : dao.queryForFieldValuesArgs(values);
    }

    /**
     * The offer shown as a bubble over a place on the map: the place's first one, if any.
     */
    public static List<Offer> readBubbles(final int placeId) {
        return run(() -> daoOf(Offer.class).queryBuilder().limit(1L).where().eq("placeId", placeId).query());
    }

    public static void createOrUpdateOfferDetails(OfferDetails offerDetails) {
        getDbHelper().getOfferDetailsDao().createOrUpdate(offerDetails);
    }

    public static void writeOfferTypes(List<OfferType> offerTypes) {
        replaceAll(daoOf(OfferType.class), offerTypes);
    }

    public static void writeBeaconInfo(List<BeaconInfo> beaconInfos) {
        replaceAll(daoOf(BeaconInfo.class), beaconInfos);
    }

    // ---- floor plans

    /**
     * Stores a floor plan with its places and overlays, replacing the floor's earlier rows. Each
     * place's outline is taken from its logo rectangle here already, so it is kept even when the
     * logo itself never arrives.
     */
    public static void writeMap(final AMap aMap) {
        final DatabaseHelper helper = getDbHelper();
        final RuntimeExceptionDao<PlaceMap, Integer> placeMapDao = helper.getPlaceMapDao();
        final RuntimeExceptionDao<MapOverlay, Integer> overlayDao = daoOf(MapOverlay.class);
        helper.getMapDao().callBatchTasks(() -> {
            DeleteBuilder<PlaceMap, Integer> deletePlaces = placeMapDao.deleteBuilder();
            deletePlaces.where().eq("map_id", aMap.getFloor());
            deletePlaces.delete();
            DeleteBuilder<MapOverlay, Integer> deleteOverlay = overlayDao.deleteBuilder();
            deleteOverlay.where().eq("map_id", aMap.getFloor());
            deleteOverlay.delete();
            helper.getMapDao().createOrUpdate(aMap);
            if (aMap.getPlaces() != null) {
                for (PlaceMap placeMap : aMap.getPlaces()) {
                    PlaceLogo logo = placeMap.getImage();
                    if (logo != null) {
                        placeMap.setLogoUrl(logo.getUrl());
                        placeMap.setX(logo.getX());
                        placeMap.setY(logo.getY());
                        placeMap.setWidth(logo.getWidth());
                        placeMap.setHeight(logo.getHeight());
                    }
                    placeMap.setMap(aMap);
                    placeMapDao.create(placeMap);
                }
            }
            if (aMap.getOverlay() != null) {
                for (MapOverlay overlay : aMap.getOverlay()) {
                    overlay.setMap(aMap);
                    overlayDao.create(overlay);
                }
            }
            return null;
        });
    }

    public static AMap readMap(int floor) {
        return getDbHelper().getMapDao().queryForId(floor);
    }

    /**
     * Saves a place stored by writeMap again, e.g. with its logo bytes.
     */
    public static void updatePlaceMap(PlaceMap placeMap) {
        getDbHelper().getPlaceMapDao().update(placeMap);
    }

    // ---- liked and disliked places

    /**
     * Replaces either the liked or the disliked list, as the entries' like flag tells, and leaves
     * the other list alone. An empty list carries no flag, so it changes nothing.
     */
    public static void writeUserFavorites(final List<Favorite> favorites) {
        if (favorites == null || favorites.isEmpty()) {
            return;
        }
        final RuntimeExceptionDao<Favorite, Integer> dao = daoOf(Favorite.class);
        dao.callBatchTasks(() -> {
            DeleteBuilder<Favorite, Integer> delete = dao.deleteBuilder();
            delete.where().eq("liked", favorites.get(0).isLike());
            delete.delete();
            for (Favorite favorite : favorites) {
                dao.createOrUpdate(favorite);
            }
            return null;
        });
    }

    public static List<Favorite> readLikedFavorites() {
        return daoOf(Favorite.class).queryForEq("liked", true);
    }

    public static List<Favorite> readDislikedFavorites() {
        return daoOf(Favorite.class).queryForEq("liked", false);
    }

    public static void addOrUpdateFavorite(Favorite favorite) {
        daoOf(Favorite.class).createOrUpdate(favorite);
    }

    public static void removeFavorite(int id) {
        daoOf(Favorite.class).deleteById(id);
    }

    /**
     * Stores the place as liked.
     */
    public static void createFavorite(PlaceDetails placeDetails) {
        addOrUpdateFavorite(new Favorite(placeDetails.getId(), placeDetails.getTitle(), placeDetails.getFavLogo(), true));
    }

    public static void writeAvailabledFavorites(List<AvailableFavorite> availableFavorites) {
        replaceAll(daoOf(AvailableFavorite.class), availableFavorites);
    }

    public static List<AvailableFavorite> readAvailabledFavorites() {
        return daoOf(AvailableFavorite.class).queryForAll();
    }

    public static void createOrUpdateAvailableFavorite(AvailableFavorite availableFavorite) {
        daoOf(AvailableFavorite.class).createOrUpdate(availableFavorite);
    }

    // ---- single rows

    public static void storeServiceData(ServiceData serviceData) {
        replaceAll(daoOf(ServiceData.class), Collections.singletonList(serviceData));
    }

    /**
     * The stored service data, or null before the first load.
     */
    public static ServiceData readServiceData() {
        return first(daoOf(ServiceData.class));
    }

    public static void storeYabonus(Yabonus yabonus) {
        replaceAll(daoOf(Yabonus.class), Collections.singletonList(yabonus));
    }

    public static Yabonus readYabonus() {
        return first(daoOf(Yabonus.class));
    }

    /**
     * Stores the user's card; null deletes it.
     */
    public static void writeDiscountCard(DiscountCard card) {
        replaceAll(daoOf(DiscountCard.class), card == null ? null : Collections.singletonList(card));
    }

    /**
     * The stored card, or null when the user has none.
     */
    public static DiscountCard readDiscountCard() {
        return first(daoOf(DiscountCard.class));
    }

    // ---- service orders

    /**
     * Replaces the stored services; null (an empty answer) leaves none.
     */
    public static void writeServiceOrders(List<ServiceOrder> serviceOrders) {
        replaceAll(getDbHelper().getServiceOrderDao(), serviceOrders);
    }

    public static List<ServiceOrder> readServiceOrders() {
        return getDbHelper().getServiceOrderDao().queryForAll();
    }

    public static void writeServiceOrderDetails(ServiceOrderDetails details) {
        daoOf(ServiceOrderDetails.class).createOrUpdate(details);
    }

    public static ServiceOrderDetails readServiceOrderDetails(int id) {
        return daoOf(ServiceOrderDetails.class).queryForId(id);
    }

    public static void deleteServiceOrderDetails(ServiceOrderDetails details) {
        daoOf(ServiceOrderDetails.class).delete(details);
    }

    // ---- points history

    /**
     * Remembers a transaction the user acted on.
     */
    public static void storeTransaction(Transaction transaction) {
        daoOf(Transaction.class).createOrUpdate(transaction);
    }

    public static boolean isTransactionExists(int id) {
        return daoOf(Transaction.class).idExists(id);
    }

    public static void writeTransactionTypes(List<TransactionType> transactionTypes) {
        replaceAll(getDbHelper().getTransactionTypeDao(), transactionTypes);
    }

    public static List<TransactionType> readTransactionTypes() {
        return getDbHelper().getTransactionTypeDao().queryForAll();
    }

    public static void writeTransactionEvents(List<TransactionEvent> transactionEvents) {
        replaceAll(getDbHelper().getTransactionEventDao(), transactionEvents);
    }

    public static void writeReceiptStatusList(List<ReceiptStatus> receiptStatuses) {
        replaceAll(getDbHelper().getReceiptStatusDao(), receiptStatuses);
    }

    // ---- helpers

    private static <T> RuntimeExceptionDao<T, Integer> daoOf(Class<T> table) {
        return getDbHelper().getRuntimeExceptionDao(table);
    }

    /**
     * Empties the table and inserts the rows, in one transaction; null inserts none.
     */
    private static <T> void replaceAll(final RuntimeExceptionDao<T, ?> dao, final Collection<T> rows) {
        dao.callBatchTasks(() -> {
            dao.deleteBuilder().delete();
            if (rows != null) {
                for (T row : rows) {
                    dao.create(row);
                }
            }
            return null;
        });
    }

    private static <T> T first(final RuntimeExceptionDao<T, ?> dao) {
        return run(() -> dao.queryBuilder().queryForFirst());
    }

    /**
     * Runs a query built with the checked-exception builders, rethrowing unchecked like the DAOs.
     */
    private static <R> R run(Callable<R> query) {
        try {
            return query.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
