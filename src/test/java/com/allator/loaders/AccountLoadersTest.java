package com.allator.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.allator.JobTest;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;

import org.junit.Test;

/** The account rules below the screens: the guest id and the push token on the requests. */
public class AccountLoadersTest extends JobTest {

    /** The guest id from user/guest is kept and identifies the guest's own calls (favourites). */
    @Test
    public void guestIdIsKeptAndCarried() throws InterruptedException {
        await(() -> new UserInfoLoader().createGuest(context), ActionsEnum.GuestCreate);
        assertNotEquals(0, UserInfo.GUEST_ID);
        new FavoritesLoader(context).addUserFavorite(3);
        settle();
        await(() -> new FavoritesLoader(context).loadUserFavorites(), ActionsEnum.LoadUserFavorites);
        assertEquals(3, DaoUtils.readLikedFavorites().get(0).getId());
    }

    /** The login sends the stored push token (app id) with the user's credentials. */
    @Test
    public void loginSendsTheAppId() {
        UserInfo user = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
        user.setAppid("token-1");
        DaoUtils.createOrUpdateUserInfo(user);
        login(79001234567L);
        assertEquals("token-1", server.pushToken(UserInfo.USER_ID));
    }
}
