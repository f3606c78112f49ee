package com.allator.loaders;

import static com.allator.Host.ids;
import static org.junit.Assert.assertEquals;

import com.allator.JobTest;
import com.allator.dao.DaoUtils;

import org.junit.Test;

import java.util.List;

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
}
