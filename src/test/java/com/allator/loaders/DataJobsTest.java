/*
 * Drives the app's data jobs against the stub server that JobTest starts for each test. Each test
 * starts AppmallService or a loader, waits through await for the broadcasts the job sends, then
 * reads what was stored in the local database or kept in the loader. Three of the four tests log
 * in with the same phone first, since the bonus, account, transaction and rating calls run as that
 * user.
 */
package com.allator.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.allator.JobTest;
import com.allator.beans.AMap;
import com.allator.beans.ServerResult;
import com.allator.beans.Transaction;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataJobsTest extends JobTest {

    private static final long PHONE = 79001234567L;

    @Test
    public void checkUpdatesFillsTheDatabase() {
        Intent intent = new Intent(context, AppmallService.class).setAction(ActionsEnum.CheckUpdates.name());
        // Robolectric's handleIntent calls the service's onHandleIntent directly; CheckUpdates
        // must also lead to the bonus, place and map broadcasts, so await waits for all four
        // actions.
        await(() -> Robolectric.buildIntentService(AppmallService.class, intent).create().handleIntent(),
                ActionsEnum.CheckUpdates, ActionsEnum.LoadBonuses, ActionsEnum.LoadPlaces, ActionsEnum.LoadMap);
        assertNotNull(DaoUtils.readServiceData().getAbout());
        assertFalse(DaoUtils.readBonuses().isEmpty());
        assertFalse(DaoUtils.readPlaces().isEmpty());
        assertFalse(DaoUtils.readPlaceCategories().isEmpty());
        assertFalse(DaoUtils.readOffers(0).isEmpty());
        // Floors run from 1 to FLOORS inclusive, and each needs a map with a width and at least
        // one place.
        for (int floor = 1; floor <= AppmallService.FLOORS; floor++) {
            AMap map = DaoUtils.readMap(floor);
            assertTrue("floor " + floor, map.getWidth() > 0 && !map.getPlaces().isEmpty());
        }
    }

    @Test
    public void loginStoresTheAuthKey() {
        login(PHONE);
        UserInfo stored = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
        assertNotNull(UserInfo.AUTH_KEY);
        assertEquals(UserInfo.AUTH_KEY, stored.getAuthKey());
        assertEquals(PHONE, stored.getMsisdn());
        assertEquals("Тест", stored.getFullname());
    }

    @Test
    public void bonusRequestLowersTheBalance() {
        login(PHONE);
        Intent answer = await(() -> new BonusDetailsLoaderWB().request(context, 1), ActionsEnum.BonusRequest)
                .get(ActionsEnum.BonusRequest.name());
        assertEquals(1, ((ServerResult) answer.getParcelableExtra("result")).getResult());

        // The stored balance is read only after loadAccount has brought the account down again.
        await(() -> new UserInfoLoader(context).loadAccount(context), ActionsEnum.LoadUserAccount);
        // the seed's 100 welcome points less gift 1's price of 80
        assertEquals(20, DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getBalance());

        TransactionLoader transactions = new TransactionLoader();
        await(() -> transactions.loadTransactions(context), ActionsEnum.LoadTransaction);
        // Entry 0 must be the purchase: the balance went from 100 to 20, so its value is -80, for
        // bonus 1.
        Transaction paid = transactions.getTransactions().get(0);
        assertEquals(-80, paid.getTrValue());
        assertEquals(1, paid.getBonus().getId());
    }

    /** A rating sent through a place's details loader leaves its load asking for the place. */
    @Test
    public void placeDetailsLoadAfterARatingOnTheSameLoader() {
        login(PHONE);
        PlaceDetailsLoader loader = new PlaceDetailsLoader(3);
        // The rating goes through the loader made for place 3, then the same loader loads; the
        // stored details of place 3 must hold its seed title.
        await(() -> loader.setRating(context, 5, 3), ActionsEnum.RatingSet);
        await(() -> loader.load(context), ActionsEnum.LoadPlaceDetails);
        assertEquals("Аптека «Здоровье»", DaoUtils.readPlaceDetails(3).getTitle());
    }
}
