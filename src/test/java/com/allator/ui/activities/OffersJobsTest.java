package com.allator.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.BeaconInfo;
import com.allator.beans.MenuRecord;
import com.allator.beans.MenuRecordType;
import com.allator.beans.Offer;
import com.allator.beans.OfferType;
import com.allator.beans.Place;
import com.allator.beans.ServiceOrderDetails;
import com.allator.dao.DaoUtils;
import com.allator.ui.utils.TabEnum;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The offer and service jobs, from the app's first start against the stub server. */
public class OffersJobsTest extends HostTest {

    /** Menu Offers: the stored offers of type 1, again after a switch of tabs; types and geo messages stored. */
    @Test
    public void offersTabShowsTheOffersOfItsType() {
        start();
        ((MainActivity) host.top()).openMainMenu(null);
        ListView menu = host.top().findViewById(R.id.listViewMainMenu);
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuRecord) menu.getItemAtPosition(i)).getRecordType() == MenuRecordType.Offers) menu.performItemClick(null, i, i);
        List<String> titles = new ArrayList<>();
        for (Offer offer : DaoUtils.readOffers(1, 0, 0)) titles.add(offer.getTitle());
        assertEquals(3, titles.size());
        assertTrue(host.runUntil(() -> host.texts().containsAll(titles), 30_000));
        tab("Presents");
        assertTrue(host.runUntil(() -> !host.texts().contains(titles.get(0)), 5_000));
        tab("Offers");
        assertTrue(host.runUntil(() -> host.texts().containsAll(titles), 30_000));
        assertEquals(3, DaoUtils.getDbHelper().getRuntimeExceptionDao(OfferType.class).countOf());
        assertEquals(3, DaoUtils.getDbHelper().getRuntimeExceptionDao(BeaconInfo.class).countOf());
    }

    /** An offer's details with its place; back returns to the tab; the jump opens the offer's gift. */
    @Test
    public void offerDetailsShowTheOfferAndJumpToItsBonus() {
        start();
        tab("Offers");
        openOffer("Капучино за баллы");
        assertTrue(host.texts().containsAll(Arrays.asList("Обменяйте 80 баллов на капучино в кофейне «Бодрое утро».",
                "Кофейня «Бодрое утро»", "Павильон 102", "К подарку")));
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5_000));
        openOffer("Капучино за баллы");
        host.top().findViewById(R.id.buttonJump).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof BonusDetailsActivity && host.texts().contains("Капучино в подарок"), 30_000));
    }

    /** A shop's offers of every type; their jumps to the invite screen (on top) and to parking. */
    @Test
    public void placeOffersListEveryOfferOfThePlace() {
        start();
        tab("Places");
        ListView places = host.top().findViewById(R.id.listViewPlaces);
        assertTrue(host.runUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0, 30_000));
        for (int i = 0; i < places.getAdapter().getCount(); i++)
            if (((Place) places.getAdapter().getItem(i)).getId() == 6) places.performItemClick(null, i, i);
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity
                && ((TextView) host.top().findViewById(R.id.textViewPlaceOffers)).length() > 0, 30_000));
        host.top().findViewById(R.id.placeOffersLayout).performClick();
        openOffer("Приведи друга — получи 100 баллов");
        host.top().findViewById(R.id.buttonJump).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof InviteActivity, 5_000));
        host.top().onBackPressed();
        host.step();
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceOffersActivity, 5_000));
        openOffer("Запомните место на парковке");
        host.top().findViewById(R.id.buttonJump).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && ((MainActivity) host.top()).currentTab == TabEnum.Parking, 30_000));
    }

    /** The services (their tab), one booked on the pickers, then in my orders (its button), cancelled. */
    @Test
    public void servicesAreBookedAndCancelled() {
        start();
        showServices();
        click(0);
        assertTrue(host.runUntil(() -> host.top() instanceof ServiceOrderDetailsActivity
                && host.top().findViewById(R.id.serviceEditRoot).isShown(), 30_000));
        ServiceOrderDetailsActivity details = (ServiceOrderDetailsActivity) host.top();
        EditText phone = details.findViewById(R.id.editTextPhone);
        for (char digit : "9001234567".toCharArray()) phone.getText().insert(phone.getSelectionStart(), String.valueOf(digit));
        for (int picker : new int[]{R.id.spinnerDateLayout, R.id.spinnerTimeLayout}) {
            details.findViewById(picker).performClick();
            host.step();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        }
        host.step();
        details.findViewById(R.id.buttonBook).performClick();
        assertTrue(host.runUntil(() -> details.findViewById(R.id.serviceViewRoot).isShown(), 30_000));
        assertEquals(details.getString(R.string.order_received_message), dialog());
        details.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5_000));

        host.click(host.app.getString(R.string.my_orders));
        assertTrue(host.runUntil(() -> host.top() instanceof UserServiceOrdersActivity && rows() == 1, 30_000));
        click(0);
        assertTrue(host.runUntil(() -> host.top() instanceof ServiceOrderDetailsActivity
                && host.top().findViewById(R.id.serviceViewRoot).isShown(), 30_000));
        // the day chosen on the pickers (today), as the server keeps it
        assertTrue(host.texts().containsAll(Arrays.asList("9001234567",
                new SimpleDateFormat("dd MMMM yyyy", new Locale("ru")).format(new Date()))));
        host.top().findViewById(R.id.buttonBookCancel).performClick();
        assertTrue(host.runUntil(() -> dialog() != null && dialog().startsWith("Заказ №"), 30_000));
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof UserServiceOrdersActivity && rows() == 0, 30_000));
    }

    /** A phone-only service shows no form; a booking the server refuses shows its reason, the form stays. */
    @Test
    public void phoneOnlyServiceAndRefusedBooking() {
        start();
        showServices();
        click(4);
        assertTrue(host.runUntil(() -> host.top() instanceof ServiceOrderDetailsActivity
                && host.texts().contains("Бронирование дорожки на час. Звоните: +7 (495) 555-30-06."), 30_000));
        assertEquals(View.GONE, host.top().findViewById(R.id.serviceEditRoot).getVisibility());
        host.top().onBackPressed();
        host.step();
        click(1);
        assertTrue(host.runUntil(() -> host.top() instanceof ServiceOrderDetailsActivity
                && host.top().findViewById(R.id.serviceEditRoot).isShown(), 30_000));
        host.top().findViewById(R.id.buttonBook).performClick();
        assertTrue(host.runUntil(() -> "Укажите телефон из 10 цифр".equals(dialog()), 30_000));
        assertTrue(host.top().findViewById(R.id.serviceEditRoot).isShown());
    }

    /** First start: the tutorial passed, the catalogues loaded, the Presents tab shown. */
    private void start() {
        host.startApp();
    }

    /** A tap on a tab of the bottom bar. */
    private void tab(String name) {
        host.top().findViewById(R.id.navRootLayout).findViewWithTag(name).performClick();
        host.step();
    }

    /** The services tab tapped: the server's five services. */
    private void showServices() {
        host.click(host.app.getString(R.string.tab_services));
        assertTrue(host.runUntil(() -> rows() == 5, 30_000));
    }

    /** Opens the offer of this title on the list shown, once its place is shown too. */
    private void openOffer(String title) {
        assertTrue(host.runUntil(() -> offerImage(title) != null, 30_000));
        offerImage(title).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof OfferDetailsActivity && host.texts().contains(title)
                && ((TextView) host.top().findViewById(R.id.textViewPlaceTitle)).length() > 0, 30_000));
    }

    private View offerImage(String title) {
        RecyclerView list = host.top().findViewById(R.id.recyclerViewOffers);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (title.contentEquals(((TextView) cell.findViewById(R.id.textViewOfferTitle)).getText()))
                return cell.findViewById(R.id.imageViewOfferImage);
        }
        return null;
    }

    private int rows() {
        ListView list = host.top().findViewById(R.id.listViewOrders);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** A tap on a row of the list of services or orders. */
    private void click(int row) {
        ListView list = host.top().findViewById(R.id.listViewOrders);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** The text of the message the top screen shows. */
    private String dialog() {
        DialogFragment dialog = (DialogFragment) ((BaseActivity) host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null || dialog.getView() == null ? null
                : ((TextView) dialog.getView().findViewById(R.id.textViewDescription)).getText().toString();
    }

    /** A number in a service's description in the domestic form, 8 and ten digits, is dialled as +7 and the ten. */
    @Test
    public void descriptionNumberStartingWith8IsDialledWithPlus7() {
        start();
        showServices();
        click(4);
        // the order and its place loaded, as the call needs
        assertTrue(host.runUntil(() -> host.top() instanceof ServiceOrderDetailsActivity
                && ReflectionHelpers.getField(host.top(), "placeDetails") != null, 30_000));
        ServiceOrderDetails order = ReflectionHelpers.getField(host.top(), "orderDetails");
        ReflectionHelpers.setField(order, "description", "Звоните: 8 (495) 555-30-06.");
        host.top().findViewById(R.id.textViewServiceDescriptionView).performClick();
        host.step();
        DialogFragment call = (DialogFragment) ((BaseActivity) host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
        call.getView().findViewById(R.id.buttonOK).performClick();
        host.step();
        assertEquals("tel:+74955553006", host.outside.get(host.outside.size() - 1).getDataString());
    }
}
