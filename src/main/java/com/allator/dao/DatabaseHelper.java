/*
 * Opens the app's SQLite file through OrmLite and turns the TABLES list into a schema. The first
 * open creates one table per listed class. A higher DATABASE_VERSION drops every listed table and
 * builds them again, whatever the old version was. The getters return RuntimeExceptionDao objects,
 * which throw unchecked exceptions in place of SQLException, so callers need no try blocks.
 */
package com.allator.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database. The tables cache server data, except UserInfo, Status and the stored
 * transactions, which are the client's own; an upgrade drops and recreates them all.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Name of the database file in the app's private storage; changing it starts an empty database
     * and leaves the old file behind.
     */
    private static final String DATABASE_NAME = "allator.db";
    /**
     * Raising this to 2 makes Android call onUpgrade(database, source, 1, 2) on the next open,
     * which empties every table in TABLES.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The single list that both onCreate and onUpgrade walk. A bean class must appear here, or its
     * table is never created and its DAO fails on first use. Tables are created in array order.
     */
    private static final Class<?>[] TABLES = {
            UserInfo.class, Status.class, Place.class, PlaceDetails.class, PlaceCategory.class,
            PlaceType.class, AMap.class, PlaceMap.class, MapOverlay.class, Offer.class,
            OfferDetails.class, OfferType.class, BeaconInfo.class, Bonus.class, BonusDetails.class,
            Favorite.class, AvailableFavorite.class, ServiceData.class, Yabonus.class,
            DiscountCard.class, ServiceOrder.class, ServiceOrderDetails.class, Transaction.class,
            TransactionType.class, TransactionEvent.class, ReceiptStatus.class
    };

    /**
     * A null cursor factory makes SQLite use its default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // createTable throws if the table already exists, which is fine here because Android calls
        // onCreate only for a new database file. An SQLException stops the loop partway, leaving
        // the earlier tables in place. It is rethrown unchecked because the overridden signature
        // cannot throw SQLException.
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true argument makes OrmLite ignore errors such as a table that does not
                // exist yet, so an upgrade from a partial schema still gets through the whole
                // list.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Must come after all the drops, since createTable would fail on any table still present.
        onCreate(database, connectionSource);
    }

    /**
     * The second type argument is the id type. UserInfo is keyed by String, while every other DAO
     * returned here is keyed by Integer.
     */
    public RuntimeExceptionDao<UserInfo, String> getUserDao() {
        return getRuntimeExceptionDao(UserInfo.class);
    }

    public RuntimeExceptionDao<Place, Integer> getPlaceDao() {
        return getRuntimeExceptionDao(Place.class);
    }

    public RuntimeExceptionDao<PlaceDetails, Integer> getPlaceDetailsDao() {
        return getRuntimeExceptionDao(PlaceDetails.class);
    }

    public RuntimeExceptionDao<PlaceCategory, Integer> getPlaceCategoryDao() {
        return getRuntimeExceptionDao(PlaceCategory.class);
    }

    /**
     * The map DAO is for the AMap class.
     */
    public RuntimeExceptionDao<AMap, Integer> getMapDao() {
        return getRuntimeExceptionDao(AMap.class);
    }

    public RuntimeExceptionDao<PlaceMap, Integer> getPlaceMapDao() {
        return getRuntimeExceptionDao(PlaceMap.class);
    }

    public RuntimeExceptionDao<OfferDetails, Integer> getOfferDetailsDao() {
        return getRuntimeExceptionDao(OfferDetails.class);
    }

    public RuntimeExceptionDao<Bonus, Integer> getBonusDao() {
        return getRuntimeExceptionDao(Bonus.class);
    }

    public RuntimeExceptionDao<BonusDetails, Integer> getBonusDetailsDao() {
        return getRuntimeExceptionDao(BonusDetails.class);
    }

    public RuntimeExceptionDao<ServiceOrder, Integer> getServiceOrderDao() {
        return getRuntimeExceptionDao(ServiceOrder.class);
    }

    public RuntimeExceptionDao<TransactionType, Integer> getTransactionTypeDao() {
        return getRuntimeExceptionDao(TransactionType.class);
    }

    public RuntimeExceptionDao<TransactionEvent, Integer> getTransactionEventDao() {
        return getRuntimeExceptionDao(TransactionEvent.class);
    }

    public RuntimeExceptionDao<ReceiptStatus, Integer> getReceiptStatusDao() {
        return getRuntimeExceptionDao(ReceiptStatus.class);
    }
}
