package com.allator.ui.activities;

import static com.allator.Host.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.allator.HostTest;
import com.allator.Constants;
import com.allator.R;
import com.allator.beans.AvailableFavorite;
import com.allator.beans.Place;
import com.allator.beans.PlaceCategory;
import com.allator.beans.PlaceDetails;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.FavoritesLoader;
import com.allator.loaders.UserRegLoginLoader;
import com.allator.ui.utils.TabEnum;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

/** The place jobs from the start, through the app's screens, against the stub server. */
public class PlaceJobsTest extends HostTest {

    private static final long PHONE = 79001234567L;
    /**
     * Places tab: the top places in the strip, the others in the list, no restaurants; the search
     * view and the category popup filter them; back closes the popup first. Restaurants (category
     * 1), which a place's details opened from it return to: only restaurants.
     */
    @Test
    public void placesAndRestaurantsTabs() {
        MainActivity main = placesTab();
        ListView list = main.findViewById(R.id.listViewPlaces);
        LinearLayout strip = main.findViewById(R.id.listViewFavorites);
        assertEquals(4, strip.getChildCount());
        assertEquals(15, list.getCount());
        assertFalse(host.texts().contains("Ресторан «Сибирь»"));

        SearchView search = main.findViewById(R.id.searchViewPlaces);
        search.setQuery("кроссовки", false);
        assertEquals(List.of("Обувь «Шаг»", "Спорт Лига"), titles(list));
        search.setQuery("", false);

        // "Одежда и обувь": the places whose main or extra category is 2
        main.findViewById(R.id.buttonCatFilter).performClick();
        ListView categories = popup(main).getListView();
        int clothes = 0;
        while (!((PlaceCategory) categories.getItemAtPosition(clothes)).getTitle().equals("Одежда и обувь")) clothes++;
        popup(main).performItemClick(clothes);
        assertEquals(List.of("Обувь «Шаг»", "Спорт Лига"), titles(list));
        assertEquals(1, strip.getChildCount());
        main.findViewById(R.id.buttonCatFilter).performClick();
        assertTrue(popup(main).isShowing());
        main.onBackPressed();
        host.run(100);
        assertFalse(popup(main).isShowing());
        assertSame(main, host.top());

        host.click(host.app.getString(R.string.tab_restaurants));
        assertTrue(host.runUntil(() -> host.texts().contains("Кофейня «Бодрое утро»"), 20_000));
        ListView restaurants = main.findViewById(R.id.listViewPlaces);
        assertEquals(4, restaurants.getCount());
        click(restaurants, titles(restaurants).indexOf("Суши «Волна»"));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity && host.texts().contains("Суши «Волна»"), 20_000));
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == main && host.texts().contains("Кофейня «Бодрое утро»"), 20_000));
    }

    /** Search from the toolbar: three letters or more, in titles or tags, any case; a found place opens. */
    @Test
    public void searchFindsAndOpensAPlace() {
        started().openSearchActivity(null);
        assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 10_000));
        EditText field = host.top().findViewById(R.id.editTextSearch);
        ListView found = host.top().findViewById(R.id.listViewSearch);
        field.setText("КРОССОВ");
        assertEquals(List.of("Обувь «Шаг»", "Спорт Лига"), titles(found));
        field.setText("КР");
        assertEquals(0, found.getCount());
        field.setText("сибирь");
        assertEquals(List.of("Ресторан «Сибирь»"), titles(found));
        click(found, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity && host.texts().contains("Ресторан «Сибирь»"), 20_000));
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 10_000));
    }

    /**
     * A place's details from its row: title, category, rating, hours, its offers (it has no
     * bonuses), the call; a guest can't rate and is sent to log in for feedback, after which the
     * place opens again; a user's rating reloads the new average.
     */
    @Test
    public void placeDetailsCallRatingFeedbackAndOffers() {
        ListView list = placesTab().findViewById(R.id.listViewPlaces);
        click(list, titles(list).indexOf("Спорт Лига"));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity && host.texts().contains("4.3"), 20_000));
        PlaceDetailsActivity details = (PlaceDetailsActivity) host.top();
        String hours = "Ежедневно с 10:00 до 22:00";
        assertTrue(host.texts().containsAll(List.of("Спорт Лига", "Спорт", hours)));
        assertTrue(details.findViewById(R.id.placeOffersLayout).isShown());
        assertFalse(details.findViewById(R.id.placeBonusLayout).isShown());

        details.findViewById(R.id.btnCall).performClick();
        dialog().getView().findViewById(R.id.buttonOK).performClick();
        host.run(100);
        assertTrue(host.outside.stream().anyMatch(call -> "tel:+74955552003".equals(call.getDataString())));

        RatingBar stars = details.findViewById(R.id.ratingBarPlace);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 1, true);
        assertEquals(details.getString(R.string.rating_not_possible), text(dialog().getView(), R.id.textViewDescription));
        assertEquals(0, stars.getRating(), 0);
        host.click(details.getString(R.string.leave_feedback));
        assertTrue(host.runUntil(() -> host.top() instanceof NoregActivity, 10_000));

        // the login's return to the main screen (as SendRegCodeFragment makes it) opens the place again
        login();
        host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity && host.texts().containsAll(List.of("Спорт Лига", "Спорт", hours)), 20_000));
        details = (PlaceDetailsActivity) host.top();
        stars = details.findViewById(R.id.ratingBarPlace);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 1, true);
        dialog().getView().findViewById(R.id.buttonOK).performClick();
        // 8 votes of 4.3 and this 1
        assertTrue(host.runUntil(() -> host.texts().contains("3.9"), 20_000));
        String about = text(details.getWindow().getDecorView(), R.id.textViewAbout);
        assertEquals(about.indexOf("Спортивная одежда"), about.lastIndexOf("Спортивная одежда"));

        details.findViewById(R.id.placeOffersLayout).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceOffersActivity, 10_000));
        assertEquals(11, host.top().getIntent().getIntExtra("placeId", 0));
    }

    /**
     * Favourites: a like from the Places list's star and a dislike kept on the server show in the
     * master's lists; dragging a choice to the dislikes, the like back to the choice and a choice
     * to the likes changes the guest's lists on the server and here; Done leaves the master.
     */
    @Test
    public void favouritesMaster() {
        MainActivity main = placesTab();
        ListView places = main.findViewById(R.id.listViewPlaces);
        places.getAdapter().getView(titles(places).indexOf("Спорт Лига"), null, places).findViewById(R.id.imageViewFav).performClick();
        dialog().getView().findViewById(R.id.buttonOK).performClick();
        new FavoritesLoader(host.app).addUserDisliked(12);
        assertTrue(host.runUntil(() -> onServer("fav").equals(List.of(11)) && onServer("dislike").equals(List.of(12)), 10_000));

        main.startActivity(new Intent(main, FavoriteMasterActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof FavoriteMasterActivity, 10_000));
        host.top().findViewById(R.id.buttonEnter).performClick();
        assertTrue(host.runUntil(() -> count(R.id.listViewFavChoice) == 22 && count(R.id.listViewRejected) == 1, 20_000));
        ListView choice = host.top().findViewById(R.id.listViewFavChoice);
        ListView liked = host.top().findViewById(R.id.listViewAccepted);
        assertEquals(1, liked.getCount());

        int first = shown(choice);
        drag(choice, -40, host.top().findViewById(R.id.listViewRejected));
        drag(liked, -40, choice);
        assertTrue(host.runUntil(() -> onServer("fav").isEmpty() && onServer("dislike").equals(List.of(12, first)), 10_000));
        int next = shown(choice);
        drag(choice, 40, liked);
        assertTrue(host.runUntil(() -> onServer("fav").equals(List.of(next)), 10_000));
        assertEquals(List.of(next), ids(DaoUtils.readLikedFavorites()));
        assertEquals(List.of(Math.min(12, first), Math.max(12, first)), ids(DaoUtils.readDislikedFavorites()));
        assertEquals(21, choice.getCount());

        host.top().findViewById(R.id.textViewPass).performClick();
        assertTrue(host.runUntil(() -> host.top() == main, 10_000));
        assertTrue(DaoUtils.readStatus().isHideMaster());
    }

    /** First start up to the main screen with the places loaded. */
    private MainActivity started() {
        return host.startApp();
    }

    private MainActivity placesTab() {
        MainActivity main = started();
        main.navTabClick(main.findViewById(R.id.navRootLayout).findViewWithTag(TabEnum.Places.name()));
        assertTrue(host.runUntil(() -> host.texts().contains("Спорт Лига"), 20_000));
        return main;
    }

    /** The category popup PlacesViewImpl makes anew on each click. */
    private static ListPopupWindow popup(MainActivity main) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(main, "placesView"), "listPopupWindow");
    }

    private void login() {
        UserRegLoginLoader loader = new UserRegLoginLoader(host.app);
        loader.register("Тест", PHONE);
        // the app takes the answer before the code is entered, as on the code screen
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getMsisdn() == PHONE, 10_000));
        loader.login(PHONE, host.server.lastSmsCode(PHONE));
        assertTrue(host.runUntil(() -> UserInfo.AUTH_KEY != null, 10_000));
    }

    /** The dialog the top activity shows last. */
    private DialogFragment dialog() {
        host.run(100);
        return (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(((Place) list.getItemAtPosition(i)).getTitle());
        return titles;
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private int count(int list) {
        ListView view = host.top().findViewById(list);
        return view == null ? -1 : view.getCount();
    }

    /** The place of the choice list's first row shown. */
    private static int shown(ListView choice) {
        return ((AvailableFavorite) choice.getItemAtPosition(choice.getFirstVisiblePosition())).getId();
    }

    /** A drag as the user makes it: the first row's image shown moved sideways, then dropped on a list. */
    private void drag(ListView from, float dx, ListView to) {
        View image = from.getChildAt(0).findViewById(R.id.imageViewItem);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50 + dx, 50, 0));
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
        image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50 + dx, 50, 0));
        host.run(200);
    }

    /** The guest's "fav" or "dislike" list on the server. */
    private List<Integer> onServer(String list) {
        Request request = new Request.Builder().url(host.server.baseUrl() + "/place/" + list + "/user")
                .post(RequestBody.create(Constants.FORM, "guest_id=" + UserInfo.GUEST_ID)).build();
        try {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement place : JsonParser.parseString(ConnectionManager.getClient().newCall(request).execute().body().string()).getAsJsonArray())
                ids.add(place.getAsJsonObject().get("id").getAsInt());
            return ids;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A star confirmed in the Places list stays on the row's next bind, and a second tap offers to remove it. */
    @Test
    public void favouriteAddedFromListStaysAdded() {
        ListView places = placesTab().findViewById(R.id.listViewPlaces);
        int row = titles(places).indexOf("Спорт Лига");
        places.getAdapter().getView(row, null, places).findViewById(R.id.imageViewFav).performClick();
        dialog().getView().findViewById(R.id.buttonOK).performClick();
        ImageView star = places.getAdapter().getView(row, null, places).findViewById(R.id.imageViewFav);
        assertEquals(R.drawable.fav_icon, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(String.format(host.app.getString(R.string.confirm_remove_fav), "Спорт Лига"),
                text(dialog().getView(), R.id.textViewDescription));
    }

    /** A dislike already kept here stays out of the choice list that the master loads. */
    @Test
    public void keptDislikeStaysOutOfTheLoadedChoice() {
        MainActivity main = started();
        FavoritesLoader loader = new FavoritesLoader(host.app);
        loader.addUserDisliked(12);
        assertTrue(host.runUntil(() -> onServer("dislike").equals(List.of(12)), 10_000));
        host.await(loader::loadUserDisliked, ActionsEnum.LoadUserDisliked, 10_000);
        main.startActivity(new Intent(main, FavoriteMasterActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof FavoriteMasterActivity, 10_000));
        host.top().findViewById(R.id.buttonEnter).performClick();
        assertTrue(host.runUntil(() -> count(R.id.listViewFavChoice) == 23 && count(R.id.listViewRejected) == 1, 20_000));
    }

    /** A choice row bound again (recycled) before its logo came keeps the new item's image. */
    @Test
    @SuppressWarnings("unchecked")
    public void recycledChoiceRowKeepsTheNewItemsImage() {
        MainActivity main = started();
        main.startActivity(new Intent(main, FavoriteMasterActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof FavoriteMasterActivity, 10_000));
        host.top().findViewById(R.id.buttonEnter).performClick();
        assertTrue(host.runUntil(() -> count(R.id.listViewFavChoice) == 24, 20_000));
        ListView choice = host.top().findViewById(R.id.listViewFavChoice);
        ArrayAdapter<AvailableFavorite> adapter = (ArrayAdapter<AvailableFavorite>) choice.getAdapter();
        adapter.add(new AvailableFavorite(98, "Киоск", host.server.baseUrl() + "/img/place/1.png"));
        adapter.add(new AvailableFavorite(99, "Стенд", null));
        View row = adapter.getView(24, null, choice);
        adapter.getView(25, row, choice);
        ImageView image = row.findViewById(R.id.imageViewItem);
        assertFalse(host.runUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.image_default, 5_000));
    }

    /**
     * Place details: route tapped before the details came does nothing; a phone stored with the 8
     * trunk prefix is dialled as +7; the description's links stay links.
     */
    @Test
    public void placeDetailsEarlyRouteTrunkPhoneAndLinks() {
        ListView list = placesTab().findViewById(R.id.listViewPlaces);
        click(list, titles(list).indexOf("Спорт Лига"));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity, 10_000));
        host.top().findViewById(R.id.btnRouteTo).performClick();
        assertTrue(host.runUntil(() -> host.texts().contains("4.3"), 20_000));
        PlaceDetails row = DaoUtils.readPlaceDetails(11);
        ReflectionHelpers.setField(row, "phones", "8 (495) 555-20-03");
        ReflectionHelpers.setField(row, "description", "<a href=\"https://sport.example\">Сайт</a>");
        DaoUtils.createOrUpdatePlaceDetails(row);
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        click(list, titles(list).indexOf("Спорт Лига"));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity && host.texts().contains("Сайт"), 10_000));
        host.top().findViewById(R.id.btnCall).performClick();
        dialog().getView().findViewById(R.id.buttonOK).performClick();
        host.run(100);
        assertTrue(host.outside.stream().anyMatch(call -> "tel:+74955552003".equals(call.getDataString())));
        CharSequence about = ((TextView) host.top().findViewById(R.id.textViewAbout)).getText();
        assertEquals(1, ((Spanned) about).getSpans(0, about.length(), URLSpan.class).length);
    }
}
