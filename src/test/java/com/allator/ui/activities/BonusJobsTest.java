package com.allator.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.UserRegLoginLoader;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.dialogs.BonusAppmallDialog;
import com.allator.ui.dialogs.BonusConfirmAppmallDialog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * The bonus jobs driven through the app's screens against the stub server. Its seed: 7 bonuses on
 * sale; a new user has 100 points (300 with the promo code WELCOME).
 */
public class BonusJobsTest extends HostTest {

    /**
     * Presents tab: the server's list, pull to refresh, the receipt button for a guest and a user,
     * a user's balance in the header, which opens the transaction profile.
     */
    @Test
    public void presentsListRefreshesAndTheReceiptButtonLeadsToEntry() {
        start();
        RecyclerView rows = host.top().findViewById(R.id.recyclerViewBonuses);
        assertEquals(1 + 7, rows.getAdapter().getItemCount());

        // pull to refresh, once the loads of the start are done: the list comes from the server again
        SwipeRefreshLayout swipe = host.top().findViewById(R.id.swipeRefreshLayout);
        assertTrue(host.runUntil(() -> !swipe.isRefreshing(), 20_000));
        DaoUtils.writeBonuses2(new ArrayList<>());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertTrue(host.runUntil(() -> !swipe.isRefreshing() && DaoUtils.countBonuses() == 7, 20_000));

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        assertTrue(host.top().findViewById(R.id.layoutBtn).isShown());
        host.top().findViewById(R.id.buttonScanCheck).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof RegistrationActivity, 10_000));
        host.top().finish();
        login(79001110001L, null);
        // the user's vtype (1: QR codes) comes with the account MainActivity loads
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getVtype() == 1, 20_000));
        // the header shows the balance once the account has loaded; its tap opens the transaction profile
        TextView balance = host.top().findViewById(R.id.textViewMark);
        assertTrue(host.runUntil(() -> balance.isShown() && balance.getText().toString().equals("100"), 20_000));
        ((RecyclerView) host.top().findViewById(R.id.recyclerViewBonuses)).getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof TransactProfileActivity, 10_000));
        host.top().finish();
        assertTrue(host.runUntil(host::bonusesShown, 10_000));
        host.top().findViewById(R.id.buttonScanCheck).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof QRActivityEnter, 10_000));
    }

    /** Buying a present for the cashier's code: an empty code keeps the dialog, the right one shows the code. */
    @Test
    public void buyingAPresentThenTheCashiersCodeShowsItsCodeAndBarcode() {
        start();
        login(79001110002L, null);
        open("Капучино в подарок");
        buy();
        BonusConfirmAppmallDialog code = awaitDialog(BonusConfirmAppmallDialog.class);
        code.getView().findViewById(R.id.buttonOK).performClick();
        host.run(200);
        assertTrue(code.isAdded());
        enter(code, "4821");
        assertTrue(host.runUntil(this::barcodeShown, 20_000));

        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof UserBonusActivity && text("Капучино в подарок") != null, 20_000));
    }

    /** A present activated at once shows its code; the points left then fall short of another. */
    @Test
    public void instantPresentAndTooFewPointsAfterIt() {
        start();
        login(79001110003L, "WELCOME");
        open("Купон 200 ₽ в супермаркете");
        buy();
        assertTrue(host.runUntil(this::barcodeShown, 20_000));
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof UserBonusActivity, 10_000));
        host.top().onBackPressed();
        assertTrue(host.runUntil(host::bonusesShown, 20_000));

        open("Скидка 10% на покупку");
        buy();
        assertTrue(host.runUntil(() -> message() != null, 20_000));
        assertEquals(host.app.getString(R.string.bonus_not_paid), message());
    }

    /** The lucky button: a prize leads to its code entry; nothing won leads back to the button. */
    @Test
    public void luckyButtonShowsThePrizeOrNothingWon() {
        start();
        login(79001110004L, null);
        open("Кнопка удачи");
        assertNotNull(text(host.app.getString(R.string.try_lucky)));
        buy();
        assertTrue(host.runUntil(() -> host.top() instanceof FortuneLoadActivity, 20_000));
        assertNotNull(text(host.app.getString(R.string.fortune_won)));
        assertNotNull(text("Шоколадка"));
        host.top().findViewById(R.id.buttonNext).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof BonusTransactDetailsActivityWB
                && text("Шоколадка") != null && host.top().findViewById(R.id.pay).isShown(), 20_000));

        host.top().onBackPressed();
        assertTrue(host.runUntil(host::bonusesShown, 20_000));
        open("Кнопка удачи");
        buy();
        assertTrue(host.runUntil(() -> host.top() instanceof FortuneLoadActivity, 20_000));
        assertNotNull(text(host.app.getString(R.string.fortune_lost)));
        host.top().findViewById(R.id.buttonNext).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof BonusDetailsActivity && text("Кнопка удачи") != null, 20_000));
    }

    /**
     * My bonuses: a present left without the code is in the not activated list; its row opens the
     * code entry, a wrong code shows the server's reason, the right one moves it to the activated.
     */
    @Test
    public void myBonusesActivationMovesThePresentToTheActivatedList() {
        start();
        login(79001110005L, null);
        open("Мороженое новому гостю");
        host.top().findViewById(R.id.pay).performClick();
        awaitDialog(BonusConfirmAppmallDialog.class).getView().findViewById(R.id.buttonCancel).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UserBonusActivity && text("Мороженое новому гостю") != null, 20_000));

        click("Мороженое новому гостю");
        assertTrue(host.runUntil(() -> host.top() instanceof BonusTransactDetailsActivityWB
                && host.top().findViewById(R.id.pay).isShown(), 20_000));
        host.top().findViewById(R.id.pay).performClick();
        enter(awaitDialog(BonusConfirmAppmallDialog.class), "1111");
        assertTrue(host.runUntil(() -> message() != null, 20_000));
        assertEquals("Неверный код подтверждения", message());
        host.top().findViewById(R.id.pay).performClick();
        enter(awaitDialog(BonusConfirmAppmallDialog.class), "1357");
        assertTrue(host.runUntil(this::barcodeShown, 20_000));

        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof UserBonusActivity && text("Мороженое новому гостю") != null, 20_000));
        ((UserBonusActivity) host.top()).showNotActivated(null);
        assertTrue(host.runUntil(() -> text("Мороженое новому гостю") == null, 20_000));
    }

    /** A place's presents (PlaceDetailsActivity → PlaceBonusActivityAero): that place's only. */
    @Test
    public void placePresentsListOnlyThatPlacesBonuses() {
        start();
        // as the places list opens a place: the coffee shop, whose present is the cappuccino
        host.app.startActivity(new Intent(host.app, PlaceDetailsActivity.class).putExtra("placeId", 2)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity
                && text("Кофейня «Бодрое утро»") != null && host.top().findViewById(R.id.placeBonusLayout).isShown(), 20_000));
        host.top().findViewById(R.id.placeBonusLayout).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceBonusActivityAero && text("Капучино в подарок") != null, 20_000));
        RecyclerView rows = host.top().findViewById(R.id.recyclerViewBonuses);
        assertEquals(1 + 1, rows.getAdapter().getItemCount());
    }

    /** The app's first start on this device, up to the Presents tab listing the server's bonuses. */
    private void start() {
        host.startApp();
    }

    /** Registration and login with the SMS code, then back to MainActivity, as SendRegCodeFragment does. */
    private void login(long msisdn, String promo) {
        signIn(msisdn, promo);
        assertTrue(host.runUntil(() -> UserInfo.MSISDN == msisdn && host.bonusesShown(), 30_000));
    }

    /** Registration and login with the SMS code, then MainActivity started again. */
    private void signIn(long msisdn, String promo) {
        UserRegLoginLoader loader = new UserRegLoginLoader(host.app);
        loader.register("Тест", msisdn);
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getMsisdn() == msisdn, 20_000));
        loader.loginExtended(msisdn, host.server.lastSmsCode(msisdn), "t@example.com", "Тест", 1, null, promo);
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAuthKey() != null && UserInfo.AUTH_KEY != null, 20_000));
        host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the details of a present of the shown list. */
    private void open(String title) {
        click(title);
        assertTrue(host.runUntil(() -> host.top() instanceof BonusDetailsActivity
                && text(title) != null && host.top().findViewById(R.id.pay).isShown(), 30_000));
        // a signed-in user's bonuses are checked for this one before it can be bought
        host.run(1000);
    }

    /** The pay button, and yes in the price dialog. */
    private void buy() {
        host.top().findViewById(R.id.pay).performClick();
        awaitDialog(BonusAppmallDialog.class).getView().findViewById(R.id.buttonOK).performClick();
    }

    private boolean barcodeShown() {
        TextView code = host.top().findViewById(R.id.textViewVercode);
        return code != null && code.isShown() && code.getText().length() > 0
                && ((ImageView) host.top().findViewById(R.id.imageViewBarcode)).getDrawable() != null;
    }

    private void enter(BonusConfirmAppmallDialog dialog, String code) {
        ((EditText) dialog.getView().findViewById(R.id.editTextCode)).setText(code);
        dialog.getView().findViewById(R.id.buttonOK).performClick();
    }

    /** Clicks the shown text's row: its clickable parent, or its item in a list. */
    private void click(String shown) {
        RecyclerView rows = host.top().findViewById(R.id.recyclerViewBonuses);
        for (int i = 0; text(shown) == null && rows != null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            host.run(40);
        }
        View view = text(shown);
        assertNotNull(shown + " not shown", view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private TextView text(String shown) {
        return find(host.top().getWindow().getDecorView(), shown);
    }

    private static TextView find(View view, String shown) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(shown)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), shown);
            if (found != null) return found;
        }
        return null;
    }

    /** The dialog of this type the top activity shows (the last one), once it shows. */
    private <T extends DialogFragment> T awaitDialog(Class<T> type) {
        assertTrue(host.runUntil(() -> shownDialog(type) != null, 20_000));
        return shownDialog(type);
    }

    private <T extends DialogFragment> T shownDialog(Class<T> type) {
        T shown = null;
        for (Fragment fragment : ((BaseActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) shown = type.cast(fragment);
        }
        return shown;
    }

    /** The text of the message dialogs the top activity shows, all of them alike; null if none. */
    private String message() {
        String text = null;
        for (Fragment fragment : ((BaseActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof AppmallDialog) || fragment.getView() == null) continue;
            String shown = ((TextView) fragment.getView().findViewById(R.id.textViewDescription)).getText().toString();
            assertTrue("two messages: " + text + " / " + shown, text == null || text.equals(shown));
            text = shown;
        }
        return text;
    }

    /** A present activated on its screen stays so when the screen is made anew (a turn): no pay button. */
    @Test
    public void activatedPresentStaysActivatedWhenRecreated() {
        pending(79001110006L);
        click("Мороженое новому гостю");
        assertTrue(host.runUntil(() -> host.top() instanceof BonusTransactDetailsActivityWB
                && host.top().findViewById(R.id.pay).isShown(), 20_000));
        activateAndRecreate();
    }

    /** The same on the details screen that UserBonusesFragment opens. */
    @Test
    public void activatedPresentStaysActivatedWhenRecreatedOnTheOtherScreen() {
        pending(79001110007L);
        host.app.startActivity(new Intent(host.app, BonusTransactDetailsActivity.class).putExtra("bonusId", 6)
                .putExtra("activity", UserBonusActivity.class.getCanonicalName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof BonusTransactDetailsActivity
                && host.top().findViewById(R.id.pay).isShown(), 20_000));
        activateAndRecreate();
    }

    /** A user whose ice cream present waits for the cashier's code, on my bonuses. */
    private void pending(long msisdn) {
        start();
        login(msisdn, null);
        open("Мороженое новому гостю");
        host.top().findViewById(R.id.pay).performClick();
        awaitDialog(BonusConfirmAppmallDialog.class).getView().findViewById(R.id.buttonCancel).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UserBonusActivity && text("Мороженое новому гостю") != null, 20_000));
    }

    private void activateAndRecreate() {
        Activity details = host.top();
        details.findViewById(R.id.pay).performClick();
        enter(awaitDialog(BonusConfirmAppmallDialog.class), "1357");
        assertTrue(host.runUntil(() -> details.findViewById(R.id.textViewVercode).isShown(), 20_000));
        details.recreate();
        assertTrue(host.runUntil(() -> host.top() != details && host.top().findViewById(R.id.textViewBonusTitle).isShown(), 20_000));
        host.run(500);
        assertFalse(host.top().findViewById(R.id.pay).isShown());
        assertTrue(host.top().findViewById(R.id.textViewVercode).isShown());
    }

    /** A guest's pay asks for the login (the drawer); once logged in, the present's details open again. */
    @Test
    public void guestsPayOpensThePresentAfterTheLogin() {
        start();
        open("Капучино в подарок");
        int bonusId = host.top().getIntent().getIntExtra("bonusId", 0);
        host.top().findViewById(R.id.pay).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        host.run(500);
        signIn(79001110006L, null);
        assertTrue(host.runUntil(() -> host.top() instanceof BonusDetailsActivity, 20_000));
        assertEquals(bonusId, host.top().getIntent().getIntExtra("bonusId", 0));
    }
}
