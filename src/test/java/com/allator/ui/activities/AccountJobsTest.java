package com.allator.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserRegLoginLoader;
import com.allator.ui.fragments.ProfileFragment;
import com.allator.ui.fragments.SendRegCodeFragment;
import com.allator.ui.fragments.SendRegCodeFragmentSimple;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kankan.wheel.widget.WheelView;

/** The account jobs, driven through the app's screens against the stub server. */
public class AccountJobsTest extends HostTest {

    private static final long PHONE = 79001234567L;
    /**
     * A guest asking for the profile registers from the login drawer: phone, then the code and
     * the profile of a new user; MainActivity then opens the profile with the welcome points.
     */
    @Test
    public void newUserRegistersAndLandsOnTheProfile() {
        startAsGuest();
        click(host.app.getString(R.string.profile));
        click(host.app.getString(R.string.join));
        enterPhone();
        assertTrue(host.runUntil(() -> fragment() instanceof SendRegCodeFragment, 10_000));
        type(R.id.editTextPassword, host.server.lastSmsCode(PHONE));
        type(R.id.editTextName, "Анна");
        type(R.id.editTextEmail, "anna@example.com");
        type(R.id.etDate, "17081985");
        assertEquals("17.08.1985", text(R.id.etDate));
        tap(R.id.cbConfirmEula);
        tap(R.id.buttonEnter);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && "100".equals(text(R.id.tvBalls)), 20_000));
        assertEquals(UserInfo.AUTH_KEY, DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAuthKey());
        assertEquals("Анна", text(R.id.textViewName));
        assertTrue(text(R.id.spinnerDate), text(R.id.spinnerDate).startsWith("17 ") && text(R.id.spinnerDate).endsWith(" 1985"));
    }

    /**
     * An incomplete phone number is not sent; the code screen refuses a short code and a new user
     * without a name; a wrong code gets the wrong-code message; a resent code hides the progress
     * and replaces the first one.
     */
    @Test
    public void registrationRefusesBadInput() {
        startAsGuest();
        host.top().startActivity(new Intent(host.top(), RegistrationActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof RegistrationActivity, 5_000));
        type(R.id.editTextPhone, "900123456");
        click(host.app.getString(R.string.get_code));
        assertEquals(host.app.getString(R.string.please_enter_phone), dialogText());
        type(R.id.editTextPhone, "7");
        click(host.app.getString(R.string.get_code));
        assertTrue(host.runUntil(() -> fragment() instanceof SendRegCodeFragment, 10_000));
        type(R.id.editTextPassword, "1234");
        tap(R.id.cbConfirmEula);
        tap(R.id.buttonEnter);
        assertEquals(host.app.getString(R.string.please_enter_code), dialogText());

        String first = host.server.lastSmsCode(PHONE);
        tap(R.id.buttonResendSms);
        assertTrue(host.runUntil(() -> !first.equals(host.server.lastSmsCode(PHONE)) && !progressShown(), 10_000));
        type(R.id.editTextPassword, "5");
        tap(R.id.buttonEnter);
        assertEquals(host.app.getString(R.string.err_fields_not_filled), dialogText());
        assertTrue(host.runUntil(() -> !progressShown(), 1_000));

        type(R.id.editTextName, "Анна");
        type(R.id.editTextEmail, "anna@example.com");
        tap(R.id.buttonEnter);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.wrong_pass).equals(dialogText()), 10_000));
        assertNull(UserInfo.AUTH_KEY);
    }

    /**
     * A 401 while logged in ends the session and MainActivity opens the login; the known user then
     * logs in again with the code only.
     */
    @Test
    public void forcedLogoutOpensLoginAgain() {
        loggedIn();
        UserInfo.AUTH_KEY = "expired";
        click(host.app.getString(R.string.profile));
        assertTrue(host.runUntil(() -> host.top() instanceof RegistrationActivity, 10_000));
        assertNull(UserInfo.AUTH_KEY);
        assertNull(DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAuthKey());

        enterPhone();
        assertTrue(host.runUntil(() -> fragment() instanceof SendRegCodeFragmentSimple, 10_000));
        // a known user is asked for the code only
        assertTrue(Collections.disjoint(host.texts(), Arrays.asList(host.app.getString(R.string.name),
                host.app.getString(R.string.email), host.app.getString(R.string.sex), host.app.getString(R.string.date_hint), host.app.getString(R.string.promo))));
        type(R.id.editTextPassword, host.server.lastSmsCode(PHONE));
        tap(R.id.cbConfirmEula);
        tap(R.id.buttonEnter);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && UserInfo.AUTH_KEY != null, 20_000));
    }

    /** Settings, profile, booking, video capture and place feedback ask a guest to join first. */
    @Test
    public void guestIsAskedToJoin() {
        startAsGuest();
        MainActivity main = (MainActivity) host.top();
        List<Runnable> gated = Arrays.asList(
                () -> { main.openMainMenu(null); click(host.app.getString(R.string.settings)); },
                () -> main.openProfile((View) null),
                () -> { main.openMainMenu(null); item(R.id.listViewMainMenu, host.app.getString(R.string.menu_booking)); },
                () -> main.captureVideo(null),
                () -> {
                    main.startActivity(new Intent(main, PlaceDetailsActivity.class).putExtra("placeId", DaoUtils.readPlaces().get(0).getId()));
                    host.step();
                    click(host.app.getString(R.string.leave_feedback));
                });
        for (Runnable open : gated) {
            open.run();
            assertTrue("gate " + gated.indexOf(open), host.runUntil(() -> host.top() instanceof NoregActivity, 5_000));
            host.top().finish();
            assertTrue(host.runUntil(() -> !(host.top() instanceof NoregActivity), 5_000));
            if (!(host.top() instanceof MainActivity)) host.top().finish();
            host.run(300);
        }
        main.openProfile((View) null);
        host.run(300);
        click(host.app.getString(R.string.join));
        assertTrue(host.runUntil(() -> host.top() instanceof RegistrationActivity, 5_000));
    }

    /**
     * The profile shows the account; the name, sex (from its list) and birthday (from the date
     * picker) go to the server and come back when the profile opens again.
     */
    @Test
    public void profileShowsAndSavesTheAccount() {
        loggedIn();
        click(host.app.getString(R.string.profile));
        assertTrue(host.runUntil(() -> "100".equals(text(R.id.tvBalls)), 10_000));
        assertEquals("Анна", text(R.id.editTextName));
        assertEquals(String.valueOf(PHONE), text(R.id.textViewPhone));

        ((EditText) host.top().findViewById(R.id.editTextName)).setText("Анна Петровна");
        tap(R.id.textViewSex);
        ((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        tap(R.id.spinnerDate);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(4);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(2);
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(1990 - 1917);
        picker.findViewById(R.id.buttonOK).performClick();
        tap(R.id.textViewChange);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.changes_stored).equals(dialogText()), 10_000));

        ((MainActivity) host.top()).onProfileBtnClick(null);
        assertTrue(host.runUntil(() -> profile().isResumed() && "Анна Петровна".equals(text(R.id.textViewName)), 10_000));
        assertEquals(host.app.getResources().getStringArray(R.array.sex)[1], text(R.id.textViewSex));
        assertTrue(text(R.id.spinnerDate), text(R.id.spinnerDate).startsWith("5 ") && text(R.id.spinnerDate).endsWith(" 1990"));
    }

    /** Opens the settings from the left menu and waits for their load. */
    private SettingsActivityWB openSettings() {
        ((MainActivity) host.top()).openMainMenu(null);
        click(host.app.getString(R.string.settings));
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivityWB && !progressShown(), 10_000));
        return (SettingsActivityWB) host.top();
    }

    /** The three switches show the subscriptions from the server, and a change saved comes back. */
    @Test
    public void settingsRoundTripThroughTheServer() {
        loggedIn();
        openSettings();
        // the seed: e-mail and push on, SMS off
        assertEquals(Arrays.asList(true, false, true), switches());
        tap(R.id.checkedTextViewSMS);
        click(host.app.getString(R.string.save));
        assertTrue(host.runUntil(() -> host.app.getString(R.string.settings_stored).equals(dialogText()), 10_000));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5_000));

        click(host.app.getString(R.string.profile));
        assertTrue(host.runUntil(() -> "100".equals(text(R.id.tvBalls)), 10_000));
        item(R.id.listViewTransactionMenu, host.app.getString(R.string.settings));
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivityWB && !progressShown(), 10_000));
        assertEquals(Arrays.asList(true, true, true), switches());
    }

    /** About, from the menu and from the toolbar's Info: the service data's about text. */
    @Test
    public void aboutShowsTheServiceText() {
        startAsGuest();
        String about = DaoUtils.readServiceData().getAbout();
        ((MainActivity) host.top()).openMainMenu(null);
        item(R.id.listViewMainMenu, host.app.getString(R.string.menu_about));
        assertEquals(about, shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadData().data);
        click(host.app.getString(R.string.info));
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 5_000));
        assertEquals(about, shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadData().data);
    }

    /** The push token is kept as the app id and sent for the guest. */
    @Test
    public void pushTokenIsKeptAndSent() throws Exception {
        startAsGuest();
        String token = InstanceID.getInstance(host.app).getToken(host.app.getPackageName(), "GCM");
        assertTrue(host.runUntil(() -> token.equals(host.server.pushToken(UserInfo.GUEST_ID)), 10_000));
        assertEquals(token, UserInfo.APP_ID);
        assertEquals(token, DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAppid());
    }

    // ---------------------------------------------------------------- helpers

    /** First start: the tutorial with its guest id, then past it to the Presents tab. */
    private void startAsGuest() {
        host.startApp();
    }

    /** A guest, then logged in as a new user through the loader (no screen). */
    private void loggedIn() {
        startAsGuest();
        UserRegLoginLoader loader = new UserRegLoginLoader(host.top());
        loader.register(null, PHONE);
        assertTrue(host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getMsisdn() == PHONE, 10_000));
        loader.loginExtended(PHONE, host.server.lastSmsCode(PHONE), "anna@example.com", "Анна", 0, null, null);
        assertTrue(host.runUntil(() -> UserInfo.AUTH_KEY != null, 10_000));
    }

    /** Enters the phone number key by key and asks for the code. */
    private void enterPhone() {
        assertTrue(host.runUntil(() -> host.top() instanceof RegistrationActivity, 5_000));
        type(R.id.editTextPhone, "9001234567");
        assertEquals("+7(900)123-45-67", text(R.id.editTextPhone));
        click(host.app.getString(R.string.get_code));
    }

    private ProfileFragment profile() {
        return (ProfileFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private List<Boolean> switches() {
        return Arrays.asList(((Switch) host.top().findViewById(R.id.checkedTextViewEmail)).isChecked(),
                ((Switch) host.top().findViewById(R.id.checkedTextViewSMS)).isChecked(),
                ((Switch) host.top().findViewById(R.id.checkedTextViewPush)).isChecked());
    }

    private boolean progressShown() {
        View progress = host.top().findViewById(R.id.splashLayoutBlank);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    /** Clicks the row of the list that shows this text. */
    private void item(int listId, String text) {
        ListView list = host.top().findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text, false) != null) {
                list.performItemClick(null, i, i);
                host.step();
                return;
            }
        }
        fail(text + " not listed");
    }

    private androidx.fragment.app.Fragment fragment() {
        return ((RegistrationActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private String text(int id) {
        TextView view = host.top().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Types the text key by key, as the keyboard does (so watchers see each key). */
    private void type(int id, String text) {
        EditText edit = host.top().findViewById(id);
        for (char c : text.toCharArray()) edit.getText().insert(edit.getSelectionStart(), String.valueOf(c));
        host.step();
    }

    /** Clicks the view (ButterKnife's listeners take one click per turn of the looper). */
    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.step();
    }

    /** Clicks the shown view that shows this text. */
    private void click(String text) {
        assertTrue(text + " not shown", host.runUntil(() -> find(host.top().getWindow().getDecorView(), text, true) != null, 5_000));
        find(host.top().getWindow().getDecorView(), text, true).performClick();
        host.step();
    }

    /** The view showing this text (with clickable, only a shown view one can click). */
    private static View find(View view, String text, boolean clickable) {
        if (clickable && !view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (!clickable || view.isClickable())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null while the latest dialog is another one (the date picker) or none
        TextView text = dialog == null ? null : dialog.findViewById(R.id.textViewDescription);
        return text == null ? null : text.getText().toString();
    }

    /** The birthday label tapped before the account has come: the picker starts on 1 January 1997. */
    @Test
    public void birthdayPickerBeforeTheAccountStartsOnTheFirst() {
        loggedIn();
        ((MainActivity) host.top()).onProfileBtnClick(null);
        host.top().findViewById(R.id.spinnerDate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(text(R.id.spinnerDate), text(R.id.spinnerDate).startsWith("1 ") && text(R.id.spinnerDate).endsWith(" 1997"));
    }

    /** A save while the new e-mail waits for its confirmation (only the hint shows) keeps it. */
    @Test
    public void saveUnderTheConfirmHintKeepsTheNewEmail() {
        loggedIn();
        click(host.app.getString(R.string.profile));
        assertTrue(host.runUntil(() -> "100".equals(text(R.id.tvBalls)), 10_000));
        assertEquals(host.app.getString(R.string.confirm_email), ((EditText) host.top().findViewById(R.id.editTextEmail)).getHint().toString());
        host.await(() -> tap(R.id.textViewChange), ActionsEnum.UpdateUserAccount, 10_000);
        assertEquals("anna@example.com", DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getEmailNew());
    }

    /**
     * Settings saved offline thank for nothing, when the screen is left during the save or after
     * it failed; a save answered while the screen is away thanks on its return.
     */
    @Test
    public void settingsThankOnlyForASaveThatWent() {
        loggedIn();
        SettingsActivityWB settings = openSettings();
        String stored = host.app.getString(R.string.settings_stored);
        System.setProperty(ConnectionManager.SERVER_PROPERTY, "http://127.0.0.1:9");
        settings.doSave(null);
        for (int away = 0; away < 2; away++) {
            settings.startActivity(new Intent(settings, InfoActivity.class));
            host.step();
            host.top().finish();
            host.run(1000);
            assertNotEquals(stored, dialogText());
        }
        System.setProperty(ConnectionManager.SERVER_PROPERTY, host.server.baseUrl());
        host.await(() -> {
            settings.doSave(null);
            settings.startActivity(new Intent(settings, InfoActivity.class));
        }, ActionsEnum.UpdateUserSubscriptions, 10_000);
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == settings && stored.equals(dialogText()), 10_000));
    }
}
