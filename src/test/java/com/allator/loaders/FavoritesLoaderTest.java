package com.allator.loaders;

import static org.junit.Assert.assertEquals;

import com.allator.JobTest;
import com.allator.beans.Favorite;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;

public class FavoritesLoaderTest extends JobTest {

    /**
     * The liked and disliked lists load separately and neither wipes the other; at login the
     * guest's lists carry over to the user, and a place the user moves to the dislikes leaves the
     * likes here too.
     */
    @Test
    public void likedAndDislikedListsLoadSeparatelyForTheGuestThenTheUser() throws InterruptedException {
        await(() -> new UserInfoLoader().createGuest(context), ActionsEnum.GuestCreate);
        FavoritesLoader loader = new FavoritesLoader(context);
        loader.addUserFavorite(2);
        loader.addUserDisliked(12);
        settle();
        await(loader::loadUserFavorites, ActionsEnum.LoadUserFavorites);
        await(loader::loadUserDisliked, ActionsEnum.LoadUserDisliked);
        assertEquals(List.of(2), ids(DaoUtils.readLikedFavorites()));
        assertEquals(List.of(12), ids(DaoUtils.readDislikedFavorites()));

        login(79001234567L);
        loader.addUserDisliked(2);
        settle();
        await(loader::loadUserDisliked, ActionsEnum.LoadUserDisliked);
        assertEquals(List.of(), ids(DaoUtils.readLikedFavorites()));
        assertEquals(List.of(2, 12), ids(DaoUtils.readDislikedFavorites()));
    }

    /** Waits for the calls that broadcast nothing (adding a like or dislike) to end. */
    private static void settle() throws InterruptedException {
        Dispatcher calls = ConnectionManager.getClient().dispatcher();
        while (calls.runningCallsCount() > 0) Thread.sleep(10);
    }

    private static List<Integer> ids(List<Favorite> favorites) {
        List<Integer> ids = new ArrayList<>();
        for (Favorite favorite : favorites) ids.add(favorite.getId());
        ids.sort(null);
        return ids;
    }
}
