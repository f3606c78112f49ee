package com.allator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.allator.Host;
import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.Bonus;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.ui.activities.FavoriteMasterActivity;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.TutorialActivity;

import org.junit.Test;

import java.util.List;

/** The app's start from its launcher activity, as the host starts it, against the stub server. */
public class StartTest extends HostTest {

    /**
     * First start: the local user is made, a guest id comes from the server and the tutorial shows;
     * leaving it, updates are checked and the Presents tab shows the server's bonuses. The next
     * start shows the favourites intro; skipped, later starts go straight to the bonuses, with the
     * left menu listing the app's sections.
     */
    @Test
    public void firstStartShowsTutorialThenBonuses() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof TutorialActivity && UserInfo.GUEST_ID != 0, 30_000));
        show("first-start", "Первый запуск");
        host.top().findViewById(R.id.textViewPass).performClick();
        assertTrue(host.runUntil(host::bonusesShown, 60_000));

        // the next start opens the favourites intro, until it is skipped; then never again
        host.close();
        host = new Host();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof FavoriteMasterActivity, 60_000));
        show("favorites", "Избранное");
        host.click(host.app.getString(R.string.pass));
        assertTrue(host.runUntil(host::bonusesShown, 60_000));

        host.close();
        host = new Host();
        host.launch();
        assertTrue(host.runUntil(host::bonusesShown, 60_000));
        show("next-start", "Следующий запуск");
        List<Bonus> bonuses = DaoUtils.readBonuses();
        assertTrue(host.texts().contains(bonuses.get(1).getTitle()));

        ((MainActivity) host.top()).openMainMenu(null);
        host.run(500);
        show("menu", "Меню");
        ListView menu = host.top().findViewById(R.id.listViewMainMenu);
        // Offers, Discount, Bonuses, About, Feedback, Profile and Booking (the service data has a web link)
        assertEquals(7, menu.getCount());
    }

    /** What the screen shows at a step of the start (the start command prints it). */
    protected void show(String name, String title) {
        assertNotEquals(0, host.texts().size());
    }
}
