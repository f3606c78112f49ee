/*
 * Robolectric tests drive the app's MainActivity menus, bottom tabs, profile screens and push
 * intents against the host's stub server, then check what they show, store or start. Most tests
 * begin with start(), and login() must follow it, because the helpers read the top activity
 * through main() and fragment(), which return null unless MainActivity is on top. Asynchronous
 * work is awaited either by polling with host.runUntil or by host.await on a named ActionsEnum
 * action, and host.step lets a click or fragment transaction settle. started() consumes the shadow
 * application's queue of started intents, so each call reports the next start in order.
 */
package com.allator.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allator.Host;
import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.BonusDetailsLoaderWB;
import com.allator.loaders.UserInfoLoader;
import com.allator.loaders.UserRegLoginLoader;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.fragments.AboutFragment;
import com.allator.ui.fragments.BonusesFragment;
import com.allator.ui.fragments.DiscountFragment;
import com.allator.ui.fragments.MapFragment;
import com.allator.ui.fragments.OffersFragment;
import com.allator.ui.fragments.ParkingFragment;
import com.allator.ui.fragments.PlaceCategoryFragment;
import com.allator.ui.fragments.ProfileFragment;
import com.allator.ui.fragments.ServiceOrdersFragment;
import com.allator.ui.utils.Utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Discount card, conversion, invites, the profile menus, navigation and push routing. */
public class MenuJobsTest extends HostTest {

    /**
     * Phone number that login() registers; login() waits until DaoUtils holds this msisdn before
     * it asks the stub server for its SMS code.
     */
    private static final long PHONE = 79001112233L;
    @Test
    public void discountCardShowsNumberBarcodeAndCategories() {
        start();
        // As a guest, the Discount row opens the right-hand drawer and stores Discount under
        // tabAfterLogin, as both assertions below require.
        clickRow(menu(), R.string.menu_discount);
        assertTrue(host.runUntil(() -> drawers().isDrawerVisible(GravityCompat.END), 10_000));
        assertEquals("Discount", Utils.loadString(host.app, "tabAfterLogin"));

        login(PHONE, null);
        // Logged in without a name, the discount screen shows the no-card string and nothing is
        // written to DaoUtils.
        assertEquals(host.app.getString(R.string.no_discount_card), openDiscount().getText().toString());
        assertNull(DaoUtils.readDiscountCard());

        // the server issues the card once the profile has a name
        updateName("Иван");
        // openDiscount waits for LoadDiscountCard, so the number read here is the server's card
        // after the name change.
        String number = openDiscount().getText().toString();
        assertTrue(number, number.startsWith("Карта № 7700"));
        assertTrue(((ImageView) main().findViewById(R.id.imageViewBarcode)).getDrawable() instanceof BitmapDrawable);
        RecyclerView cats = main().findViewById(R.id.recyclerViewDiscount);
        // The card's categories fill the discount list; three rows are expected, matching the
        // three texts checked next.
        assertEquals(3, cats.getAdapter().getItemCount());
        assertTrue(host.texts().containsAll(Arrays.asList("10%", "10% на одежду и обувь", "15%")));

        // no card from the server is stored as none
        updateName("");
        assertEquals(host.app.getString(R.string.no_discount_card), openDiscount().getText().toString());
        assertNull(DaoUtils.readDiscountCard());
    }

    @Test
    public void convertMovesPointsToRoublesAndBack() {
        // profile() starts the app and logs in first, so this test needs no start() of its own.
        profile().findViewById(R.id.llConvert).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ConvertActivity && text(R.id.tvText).contains("0,5 рубля"), 10_000));
        // nothing chosen yet: the server refuses an empty transfer
        click(R.id.btConvert);
        assertTrue(host.runUntil(() -> "Укажите сумму перевода".equals(dialog()), 10_000));

        // 50% of the 100 welcome points: 50 points are 25 roubles
        ((SeekBar) host.top().findViewById(R.id.sbConvert)).setProgress(50);
        assertEquals("50", text(R.id.tvSumBalls));
        assertEquals("25 руб.", text(R.id.tvSumRubs));
        click(R.id.btConvert);
        assertTrue(host.runUntil(() -> balance() == 50, 10_000));

        // back: half of the 25 roubles, 12.5, buys 25 points and leaves kopecks on the card
        assertTrue(host.runUntil(() -> {
            click(R.id.tvRight);
            return text(R.id.tvSumRubs).equals("25");
        }, 10_000));
        // The seek bar is still at 50, so half of the 25 roubles goes back: balance 50 + 25 = 75
        // points.
        click(R.id.btConvert);
        assertTrue(host.runUntil(() -> balance() == 75, 10_000));
        ((SeekBar) host.top().findViewById(R.id.sbConvert)).setProgress(100);
        // With the bar at 100, the whole 12.5 roubles left is shown as 13 руб. in tvSumBalls and
        // its 25 points in tvSumRubs; the taps repeat until both match.
        assertTrue(host.runUntil(() -> {
            click(R.id.tvRight);
            return text(R.id.tvSumBalls).equals("13 руб.") && text(R.id.tvSumRubs).equals("25");
        }, 10_000));
    }

    @Test
    public void inviteChecksAPhoneAndSendsTheInvitation() {
        // The invites row is found by its title in the profile's transaction menu and opens
        // InviteActivity.
        clickRow(profile().findViewById(R.id.listViewTransactionMenu), R.string.transact_invites);
        assertTrue(host.runUntil(() -> host.top() instanceof InviteActivity, 5_000));

        // Only three digits: the check is refused locally with the please_enter_phone dialog, read
        // after a fixed 200 ms run.
        type("916");
        clickText(R.string.invite_check);
        host.run(200);
        assertEquals(host.app.getString(R.string.please_enter_phone), dialog());

        // type() never clears the field, so these digits join the 916 already there.
        type("1234567");
        clickText(R.string.invite_check);
        assertTrue(host.runUntil(() -> text(R.id.textViewMessage).startsWith("Пригласите друга"), 10_000));
        clickText(R.string.invite_send);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.invite_sent).equals(dialog()), 10_000));
        // Checking the same number again, after the invitation was sent, gives the server's
        // already-invited message.
        clickText(R.string.invite_check);
        assertTrue(host.runUntil(() -> text(R.id.textViewMessage).equals("Вы уже приглашали этот номер"), 10_000));
    }

    @Test
    public void transactProfileShowsAccountAndOpensItsMenu() {
        start();
        login(PHONE, "Иван");
        // Requesting bonus 1 gives the user a new, not yet activated gift; the profile update
        // sends three avatar bytes, so an avatar drawable can load.
        host.await(() -> new BonusDetailsLoaderWB().request(host.app, 1), ActionsEnum.BonusRequest, 10_000);
        host.await(() -> new UserInfoLoader(host.app).update(null, -1, "Иван", null, new ByteArrayInputStream(new byte[]{1, 2, 3})),
                ActionsEnum.UpdateUserAccount, 10_000);
        host.app.startActivity(new Intent(host.app, TransactProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof TransactProfileActivity
                && ((ImageView) host.top().findViewById(R.id.imageViewAvatar)).getDrawable() instanceof BitmapDrawable
                && !text(R.id.textViewBalls).isEmpty(), 10_000)); // the avatar and the account come in either order

        // The balance and name are read only after the wait above, which needs both the avatar and
        // the account to have arrived.
        assertEquals("20", text(R.id.textViewBalls));
        assertEquals("Иван", text(R.id.editTextName));
        ListView menu = host.top().findViewById(R.id.listViewTransactionMenu);
        List<String> opened = new ArrayList<>();
        // Each row is built fresh by the adapter and clicked; started() then takes that row's
        // intent, so opened lists one start per row in menu order.
        for (int i = 0; i < menu.getCount(); i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            opened.add(started());
        }
        assertEquals(Arrays.asList("UserBonusActivity", "UserTransactionsActivity", "FavoriteMasterActivity",
                "InviteActivity", "SettingsActivityWB", "FeedbackActivity"), opened);
        // my gifts shows the new (not yet activated) gift, the history the balance
        List<String> texts = host.texts();
        // The 1 is the count of the new gift next to My gifts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Мои подарки", "1", "История операций", "Избранное", "Обратная связь")));
    }

    @Test
    public void menuItemsAndTabsOpenTheirScreens() {
        start();
        ListView menu = menu();
        // Booking is listed: the service data has a web link
        assertEquals(7, menu.getCount());
        int[] rows = {R.string.menu_offers, R.string.menu_about, R.string.menu_bonuses};
        Class<?>[] screens = {OffersFragment.class, AboutFragment.class, BonusesFragment.class};
        // Each row swaps the fragment in rootLayout; host.step commits the transaction before
        // fragment() is checked.
        for (int i = 0; i < rows.length; i++) {
            clickRow(menu, rows[i]);
            host.step();
            assertTrue(host.app.getString(rows[i]), screens[i].isInstance(fragment()));
        }
        clickRow(menu, R.string.menu_feed);
        assertEquals("FeedbackActivity", started());
        // As a guest, booking starts NoregActivity rather than the link.
        clickRow(menu, R.string.menu_booking);
        assertEquals("NoregActivity", started());
        clickRow(menu, R.string.menu_profile);
        assertTrue(host.runUntil(() -> drawers().isDrawerVisible(GravityCompat.END), 10_000));
        // the drawer's own close button, as the user taps it
        assertTrue(clickIn(main().findViewById(R.id.rightDrawer), host.app.getString(R.string.close)));

        ViewGroup tabs = main().findViewById(R.id.navRootLayout);
        screens = new Class<?>[]{BonusesFragment.class, OffersFragment.class, MapFragment.class, ParkingFragment.class,
                PlaceCategoryFragment.class, PlaceCategoryFragment.class, ServiceOrdersFragment.class};
        // Tab children and screens pair by index; two tabs lead to PlaceCategoryFragment, and each
        // tap must also mark its own tab selected.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            main().navTabClick(tabs.getChildAt(i));
            host.step();
            assertTrue(tabs.getChildAt(i).getTag().toString(), screens[i].isInstance(fragment()) && tabs.getChildAt(i).isSelected());
        }

        // a screen after the places tab shows its own toolbar only, and no tab is marked for it
        main().navTabClick(tabs.findViewWithTag("Places"));
        host.step();
        clickRow(menu, R.string.menu_about);
        host.step();
        assertTrue(fragment() instanceof AboutFragment && main().findViewById(R.id.mainToolBar).isShown());
        assertFalse(main().findViewById(R.id.placeToolBar).isShown() || tabs.findViewWithTag("Places").isSelected());

        // booking for a woman (gender 2, as the extended login sends it), after the login's return
        // to the Presents tab (SendRegCodeFragment), which the bar marks
        main().navTabClick(tabs.findViewWithTag("Places"));
        host.step();
        // With a name, login() uses the extended login, which sends gender 2.
        login(PHONE, "Анна");
        host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(host::bonusesShown, 10_000));
        assertTrue(tabs.findViewWithTag("Presents").isSelected() && main().findViewById(R.id.mainToolBar).isShown());
        assertFalse(tabs.findViewWithTag("Places").isSelected() || main().findViewById(R.id.placeToolBar).isShown());
        // The account is reloaded so the booking row picks up the stored gender; the row then
        // opens a link, so started() returns its data string.
        host.await(() -> new UserInfoLoader(host.app).loadAccount(host.app), ActionsEnum.LoadUserAccount, 10_000);
        clickRow(menu, R.string.menu_booking);
        assertEquals("https://tickets.example/female-bilety.html", started());
    }

    @Test
    public void backClosesDrawerAndPopupThenAsksForAReviewOnTheFourthLeave() {
        start();
        MainActivity main = main();
        main.openMainMenu(null);
        assertTrue(host.runUntil(() -> drawers().isDrawerOpen(GravityCompat.START), 10_000));
        main.onBackPressed();
        assertTrue(host.runUntil(() -> !drawers().isDrawerVisible(GravityCompat.START), 10_000));

        main.navTabClick(main.findViewById(R.id.navRootLayout).findViewWithTag("Places"));
        host.step();
        // The category filter button opens the places popup; back must close it without finishing
        // MainActivity.
        main.findViewById(R.id.buttonCatFilter).performClick();
        assertTrue(main.placesView.isPopupShowing());
        main.onBackPressed();
        assertFalse(main.placesView.isPopupShowing() || main.isFinishing());

        // Each back press that leaves the app adds one to the saved count preference; after the
        // third, MainActivity is finishing.
        for (int count = 1; count <= 3; count++) {
            main.onBackPressed();
            assertEquals(count, Utils.loadInt(host.app, "count"));
        }
        assertTrue(main.isFinishing());
        host.step();
        // host.launch starts the app again, and the wait allows up to 60 s for the Presents tab.
        host.launch();
        assertTrue(host.runUntil(() -> fragment() instanceof BonusesFragment, 60_000));
        MainActivity again = main();
        // the review is asked for; without the Play Store it fails, the count stays, back still leaves
        again.onBackPressed();
        assertTrue(host.runUntil(again::isFinishing, 5_000));
        // The count stays at 3 even though the review flow fails.
        assertEquals(3, Utils.loadInt(host.app, "count"));
    }

    @Test
    public void pushDataOpensWhatItNames() {
        start();
        // The first host is closed and a fresh Host built, so the push extra reaches a cold start
        // through the package's launch intent.
        host.close();
        host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // A data bundle of bonus = 1 must open the details of bonus 1, checked through the started
        // intent's bonusId.
        host.app.startActivity(launch.putExtra("data", data("bonus", "1")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof BonusDetailsActivity, 60_000));
        assertEquals(1, host.top().getIntent().getIntExtra("bonusId", 0));

        login(PHONE, null);
        String[][] pushes = {{"action", "ShowProfile"}, {"action", "ShowServiceOrders"}, {"action", "ShowBonus"},
                {"action", "ShowMyBonus"}, {"offer", "1"}, {"my_compliment", "1"}, {"action", "Other"}};
        Class<?>[] opened = {ProfileFragment.class, ServiceOrdersFragment.class, BonusesFragment.class,
                UserTransactionsActivity.class, OfferDetailsActivity.class, UserBonusActivity.class, OffersFragment.class};
        for (int i = 0; i < pushes.length; i++) {
            push(data(pushes[i][0], pushes[i][1]));
            Class<?> screen = opened[i];
            assertTrue(pushes[i][1], host.runUntil(() -> screen.isInstance(host.top()) || screen.isInstance(fragment()), 10_000));
        }
        // a message naming nothing is dropped: the screen stays (no fall back to the Presents tab)
        push(data("title", "Скидки"));
        host.run(500);
        assertTrue(fragment() instanceof OffersFragment);
    }

    // ---- helpers

    /** The app started past the tutorial, the Presents tab shown. */
    private void start() {
        host.startApp();
    }

    /** Registration and login through the app's loader; a name goes with the extended login. */
    private void login(long msisdn, String name) {
        // A null name is passed straight to register.
        UserRegLoginLoader loader = new UserRegLoginLoader(host.app);
        loader.register(name, msisdn);
        // the app takes the answer before the code is entered, as on the code screen
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getMsisdn() == msisdn, 10_000));
        String code = host.server.lastSmsCode(msisdn);
        // Without a name, the plain login is used; with one, the extended login sends it with
        // gender 2 and no email or promo.
        if (name == null) loader.login(msisdn, code);
        else loader.loginExtended(msisdn, code, null, name, 2, null, null);
        // Login counts as done once DaoUtils holds an auth key for this device.
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAuthKey() != null, 10_000));
    }

    /** A user logged in, on the profile (menu Profile): the profile's view. */
    private View profile() {
        start();
        login(PHONE, null);
        clickRow(menu(), R.string.menu_profile);
        // its menu comes with the account
        assertTrue(host.runUntil(() -> fragment() instanceof ProfileFragment && fragment().getView() != null
                && ((ListView) fragment().getView().findViewById(R.id.listViewTransactionMenu)).getCount() > 0, 10_000));
        return fragment().getView();
    }

    private void updateName(String name) {
        // Passes only the name; the other fields go as null or -1.
        host.await(() -> new UserInfoLoader(host.app).update(null, -1, name, null, null), ActionsEnum.UpdateUserAccount, 10_000);
    }

    /** Menu Discount; the card number's text once the server's card has arrived. */
    private TextView openDiscount() {
        // The click runs inside host.await, so the method returns only after LoadDiscountCard
        // completes; host.step then commits the DiscountFragment.
        host.await(() -> clickRow(menu(), R.string.menu_discount), ActionsEnum.LoadDiscountCard, 10_000);
        host.step();
        assertTrue(fragment() instanceof DiscountFragment);
        return main().findViewById(R.id.textViewCardNumber);
    }

    private DrawerLayout drawers() {
        return main().findViewById(R.id.drawerLayout);
    }

    private int balance() {
        return DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getBalance();
    }

    private MainActivity main() {
        // Null when another activity is on top, so fragment() is null too and menu() or drawers()
        // cannot be used.
        return host.top() instanceof MainActivity ? (MainActivity) host.top() : null;
    }

    private Fragment fragment() {
        return main() == null ? null : main().getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private ListView menu() {
        return main().findViewById(R.id.listViewMainMenu);
    }

    /** Taps the row of a list whose title is the string. */
    private void clickRow(ListView list, int title) {
        // Rows are built with a null convertView and matched by textViewTitle against the string;
        // the click passes the position as the id. A missing title fails the test.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textViewTitle)).getText().toString().equals(host.app.getString(title))) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        fail("no row " + host.app.getString(title));
    }

    private void clickText(int text) {
        clickIn(host.top().getWindow().getDecorView(), host.app.getString(text));
    }

    private boolean clickIn(View view, String text) {
        // Depth-first from the given view: the first TextView whose text equals the string exactly
        // is clicked, and its performClick result is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (clickIn(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Types digits into the phone field as a keyboard does, at the cursor. */
    private void type(String digits) {
        EditText phone = host.top().findViewById(R.id.editTextPhone);
        // Each character goes in at the current selection start, as a keyboard would, so any text
        // or formatting the field already has stays.
        for (char c : digits.toCharArray()) phone.getText().insert(phone.getSelectionStart(), String.valueOf(c));
    }

    /** Taps the view; a tap takes a frame (ButterKnife's clicks take one at a time). */
    private void click(int id) {
        // host.step gives the tap its frame before the next tap or check.
        host.top().findViewById(id).performClick();
        host.step();
    }

    /** What the app last asked to start: an activity's simple name, or a link. */
    private String started() {
        // getNextStartedActivity removes the intent it returns; an intent without a component is a
        // link, given as its data string, and otherwise the class name is cut after its last dot,
        // e.g. com.allator.ui.activities.InviteActivity becomes InviteActivity.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    /** The app re-entered from a push notification. */
    private void push(Bundle data) {
        // NEW_TASK is needed because the application context, not an activity, starts
        // MainActivity.
        host.app.startActivity(new Intent(host.app, MainActivity.class).putExtra("data", data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Bundle data(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        return data;
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The text of the message dialog shown on the top activity, or null. */
    private String dialog() {
        Fragment dialog = ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
        // Reads the dialog's description argument rather than its view, so the text is available
        // as soon as the fragment is added under the tag dialog.
        return dialog instanceof AppmallDialog ? dialog.getArguments().getString("description") : null;
    }

    /** The avatar chooser cancelled, the profile still saves; of several images picked, the first is sent. */
    @Test
    public void profileSavesAfterTheAvatarChooserIsCancelledOrGivesSeveralImages() {
        start();
        login(PHONE, "Иван");
        host.app.startActivity(new Intent(host.app, TransactProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof TransactProfileActivity && !text(R.id.textViewBalls).isEmpty(), 10_000));
        TransactProfileActivity profile = (TransactProfileActivity) host.top();
        click(R.id.imageViewAvatar);
        // The chooser's result is delivered directly with request code 112; a cancelled pick with
        // null data must still allow saving.
        profile.onActivityResult(112, Activity.RESULT_CANCELED, null);
        profile.saveProfile(null);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.changes_stored).equals(dialog()), 10_000));

        Uri first = Uri.parse("content://pictures/1");
        // Only the first URI gets a stream from the shadow content resolver; the second picked
        // item has none, so the saved avatar must come from the first.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(first, () -> new ByteArrayInputStream(new byte[]{4, 5, 6}));
        ClipData picked = ClipData.newRawUri("images", first);
        picked.addItem(new ClipData.Item(Uri.parse("content://pictures/2")));
        Intent result = new Intent();
        result.setClipData(picked);
        click(R.id.imageViewAvatar);
        profile.onActivityResult(112, Activity.RESULT_OK, result);
        // The save is awaited as UpdateUserAccount, then the account is reloaded, so the avatar
        // checked below is the one stored after reload.
        host.await(() -> profile.saveProfile(null), ActionsEnum.UpdateUserAccount, 10_000);
        host.await(() -> new UserInfoLoader(host.app).loadAccount(host.app), ActionsEnum.LoadUserAccount, 10_000);
        assertTrue(DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAvatar() != null);
    }
}
