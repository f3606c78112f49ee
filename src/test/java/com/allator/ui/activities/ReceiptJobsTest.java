/*
 * Robolectric tests that drive the app's receipt, history, poll, feedback and video screens
 * against the stub server, through the host helper inherited from HostTest. Each test first calls
 * start, which launches the app and, when asked, registers, signs in and loads the account. The
 * test then either calls loaders directly or clicks through activities. Waiting is done by polling
 * with runUntil or by await on an ActionsEnum action. Dialogs are looked up by fragment tag
 * ("dialog" or "poll") on the top activity, and picker or camera results are fed back through the
 * Robolectric activity shadow. The JVM default time zone is the only global state a test changes,
 * and tearDown puts it back.
 */
package com.allator.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.MenuRecord;
import com.allator.beans.MenuRecordType;
import com.allator.beans.RecWrapper;
import com.allator.beans.Transaction;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.BonusDetailsLoaderWB;
import com.allator.loaders.ReceiptLoader;
import com.allator.loaders.UserInfoLoader;
import com.allator.loaders.UserRegLoginLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * Issue 9's jobs from the app's screens against the stub server: transaction history, receipts by
 * QR and by photo, the poll after a receipt, feedback and the video upload.
 */
public class ReceiptJobsTest extends HostTest {

    /**
     * The phone used for both registration and login, so the SMS code the stub server issued for
     * it can be read back.
     */
    private static final long PHONE = 79001234567L;
    // a purchase of 1234.50 roubles at place 1 (fiscal drive 92851000000000 + 01): 123 points
    private static final String QR = "t=20240501T1405&s=1234.50&fn=9285100000000001&i=123&fp=456789&n=1";
    /**
     * Receipt text written as UTF-8 into the fake photo file; the photo helper stores these bytes
     * for the stub server to read.
     */
    private static final String PHOTO = "ФН 9285100000000001\n01.05.2024 14:05\nИТОГО 1234.50\n";
    /**
     * Captured when the instance is built, before any test body runs; JUnit 4 builds one instance
     * per test, so this is the zone in force at that test's start.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test, pass or fail, so a test that switches to Moscow time cannot change
     * how later tests format dates.
     */
    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void historyShowsEveryMovementAndOpensReceipts() throws IOException {
        // a device in Moscow, the mall's zone: the purchase shows at its time on the receipt
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        // Sign-in is needed because every loader call below acts for the registered account.
        start(true);
        ReceiptLoader receipts = new ReceiptLoader(host.app);
        // The QR purchase is sent first, which makes it the oldest movement after the sign-up
        // bonus in the newest-first list checked below.
        host.await(() -> receipts.sendQRData(QR), ActionsEnum.SendReceipt, 30_000);
        // a photo that reads as nothing: refused for its sum, with the re-photo prompt
        String unread = host.await(() -> receipts.send(new ByteArrayInputStream(new byte[]{1, 2, 3}),
                "https://api.mall-service.example/receipt/create", null, null), ActionsEnum.SendReceipt, 30_000).getStringExtra("id");
        // The value await returns is read as an Intent. Its "data" extra is the server's reading
        // of the unreadable photo, and confirm sends that reading back for the same receipt id.
        RecWrapper read = host.await(() -> receipts.validate(unread, null), ActionsEnum.ValidateReceipt, 30_000).getParcelableExtra("data");
        host.await(() -> receipts.confirm(unread, read), ActionsEnum.ConfirmReceipt, 30_000);
        // Bonus request 1 and the conversion below add two more movements, giving five rows in all
        // with the sign-up bonus.
        host.await(() -> new BonusDetailsLoaderWB().request(host.app, 1), ActionsEnum.BonusRequest, 30_000);
        new UserInfoLoader(host.app).convertRkeeperBonus(host.app, true, 10);
        // The conversion is not awaited on a broadcast, so the test waits until the HTTP client's
        // dispatcher has no call running before opening the history.
        host.runUntil(() -> ConnectionManager.getClient().dispatcher().runningCallsCount() == 0, 10_000);

        menu(MenuRecordType.Profile);
        // The profile screen is reached through the main menu helper, which only clicks and waits
        // briefly, so the list is polled for until it exists.
        assertTrue(host.runUntil(() -> host.top().findViewById(R.id.listViewTransactionMenu) != null, 10_000));
        ListView profileMenu = host.top().findViewById(R.id.listViewTransactionMenu);
        // Position 1 of the profile menu must open UserTransactionsActivity, which the next wait
        // checks together with a row count of 5.
        profileMenu.performItemClick(null, 1, 1);
        assertTrue(host.runUntil(() -> host.top() instanceof UserTransactionsActivity
                && ((ListView) host.top().findViewById(R.id.listViewTransaction)).getCount() == 5, 20_000));
        ListView list = host.top().findViewById(R.id.listViewTransaction);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so the titles
            // of rows off the screen can be read too.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewTitle)).getText().toString());
        }
        // The rows run newest first: the conversion, the bonus, the refused photo, the credited QR
        // purchase, then the sign-up bonus.
        assertEquals(Arrays.asList("Перевод баллов на карту ресторанов", "Капучино в подарок", "Не начислено",
                "Начисление за покупку в Супермаркет «Свежий рынок», 1234.5 руб.", "Бонус за регистрацию"), titles);
        View credited = list.getAdapter().getView(3, null, list);
        String info = ((TextView) credited.findViewById(R.id.textViewInfo)).getText().toString();
        // The assertion message carries the full info text, so a failure shows what was actually
        // rendered.
        assertTrue(info, info.contains(" 14:05:00") && info.endsWith("Баллы начислены"));
        // Index 3 is the credited purchase; its type field shows the 123 points earned.
        assertEquals("123", ((TextView) credited.findViewById(R.id.textViewType)).getText().toString());
        // row returns the first matching adapter position, which is passed as both position and id
        // to the click.
        int qr = row(list, t -> t.getReceipt() != null && t.getReceipt().getStatusId() == 6);
        list.performItemClick(null, qr, qr);
        // The receipt screen counts as ready only once its image view has a drawable.
        assertTrue(host.runUntil(() -> host.top() instanceof ReceiptViewActivity
                && ((ImageView) host.top().findViewById(R.id.imageViewReceipt)).getDrawable() != null, 10_000));
        // Finishing the receipt screen returns to the same list instance, so the list variable can
        // still be used below.
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof UserTransactionsActivity, 5_000));
        int refused = row(list, t -> t.getReceipt() != null && t.getReceipt().getStatusId() == 7);
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one. For example, refused 2 with first visible 0 gives child 2. The row
        // must be on screen, or getChildAt returns null.
        list.getChildAt(refused - list.getFirstVisiblePosition()).findViewById(R.id.layoutRephoto).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoTutorialActivityEnter, 5_000));
        // the new photo goes to the refused receipt
        photo(host.top(), PHOTO);
        // The send button is found by its label, taken from the top screen's resources.
        host.click(host.top().getString(R.string.send));
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoRecognizeResActivity, 20_000));
        // The result screen's receipt id equals the refused receipt's id, showing that the
        // re-photo was attached to it rather than creating a new receipt.
        assertEquals(unread, ((RecWrapper) host.top().getIntent().getParcelableExtra("data")).getReceiptId());
    }

    @Test
    public void qrReceiptEarnsPointsByTheServersRules() {
        start(true);
        sendQr(QR);
        // The "dialog" fragment carries the description text the server's answer produced.
        assertEquals(host.app.getString(R.string.bill_sent_message), dialogText("dialog"));
        dialog("dialog").findViewById(R.id.buttonOK).performClick();
        // the sent dialog's OK closes it before the poll opens
        assertTrue(host.runUntil(() -> dialog("poll") != null, 10_000));
        // dialog returns null both for a missing fragment and for one no longer added, so this
        // passes as soon as the sent dialog is dismissed.
        assertNull(dialog("dialog"));
        dialog("poll").findViewById(R.id.buttonCancel).performClick();
        // Cancelling the poll without an answer must still return to the main screen.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        // The account's 100 points before any receipt plus the 123 the purchase earns.
        assertBalance(100 + 123);
    }

    @Test
    public void qrTextsTheServerRefuses() {
        start(true);
        // Only the n field changes, and the server refuses that text with qr_not_purchase.
        sendQr(QR.replace("n=1", "n=2"));
        assertEquals(host.app.getString(R.string.qr_not_purchase), dialogText("dialog"));
        sendQr("not a receipt");
        // This refusal is compared with a literal, not a string resource, so it must match the
        // server's wording exactly.
        assertEquals("Это не QR-код кассового чека", dialogText("dialog"));
        // The first send registers the receipt; the identical second send gets qr_registered.
        sendQr(QR);
        sendQr(QR);
        assertEquals(host.app.getString(R.string.qr_registered), dialogText("dialog"));
    }

    @Test
    public void photoReceiptIsReadConfirmedAndCredited() throws IOException {
        // Leaves the test on the photo tutorial with vtype 3 saved.
        photoTutorial();
        List<String> percents = new ArrayList<>();
        // Collects the "percent" extra of every Percent broadcast sent through the local broadcast
        // manager.
        BroadcastReceiver percent = receiver(i -> percents.add(i.getStringExtra("percent")));
        LocalBroadcastManager.getInstance(host.app).registerReceiver(percent, new IntentFilter(ActionsEnum.Percent.name()));
        // The char array holds 100,000 zero chars, each replaced by a space, which pads the
        // uploaded bytes; at least one Percent broadcast is then expected.
        photo(host.top(), PHOTO + new String(new char[100_000]).replace('\0', ' '));
        host.click(host.top().getString(R.string.send));
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoRecognizeResActivity, 20_000));
        assertFalse(percents.isEmpty());
        List<String> texts = host.texts();
        // The list of on-screen texts is the assertion message, so a failed match prints what the
        // result screen showed.
        assertTrue(texts.toString(), texts.contains("1234.50 руб") && texts.contains("2024-05-01 в 14:05")
                && texts.contains("Супермаркет «Свежий рынок»"));
        // Each tick gets its own step so the click is processed before the next one.
        for (int box : new int[]{R.id.checkBoxSum, R.id.checkBoxDate, R.id.checkBoxPlace}) {
            host.top().findViewById(box).performClick();
            host.step();
        }
        // Confirm is pressed only after all three boxes are ticked.
        host.click(host.top().getString(R.string.confirm));
        assertTrue(host.runUntil(() -> dialog("dialog") != null, 10_000));
        // The same 100 plus 123 as the QR path, so the photo receipt earns the same points.
        assertBalance(100 + 123);
    }

    @Test
    public void pollAfterAReceiptIsAnswered() {
        start(true);
        // a shop outside the programme: the receipt is refused and has no poll
        sendQr(QR.replace("fn=9285100000000001", "fn=9285100000000006"));
        // The refusal's OK must lead back to the main screen with no poll opened.
        dialog("dialog").findViewById(R.id.buttonOK).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        // sendQr sees MainActivity on top and opens the QR screen again through the scan button.
        sendQr(QR);
        dialog("dialog").findViewById(R.id.buttonOK).performClick();
        assertTrue(host.runUntil(() -> dialog("poll") != null, 10_000));
        View poll = dialog("poll");
        // The poll's caption is a literal, so it must match the server's poll text exactly.
        assertEquals("Оцените обслуживание в магазине", ((TextView) poll.findViewById(R.id.textViewCaption)).getText().toString());
        ((RatingBar) ((ViewGroup) poll).getChildAt(2)).setRating(4);
        poll.findViewById(R.id.buttonOK).performClick();
        // Sending a rating of 4 must also end on the main screen.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
    }

    @Test
    public void feedbackWithAPlaceAndAPhotoIsSent() throws IOException {
        // Feedback works without an account, so no sign-in is done.
        start(false);
        menu(MenuRecordType.Feed);
        // The form is ready only once its blank splash layout is no longer visible.
        assertTrue(host.runUntil(() -> host.top() instanceof FeedbackActivity
                && host.top().findViewById(R.id.splashLayoutBlank).getVisibility() != View.VISIBLE, 10_000));
        Activity feedback = host.top();
        // the activity's own checks: an e-mail, then a message
        host.click(feedback.getString(R.string.send));
        // The empty e-mail is reported first, before the message is checked.
        assertEquals(feedback.getString(R.string.feedback_email_empty), dialogText("dialog"));
        ((DialogFragment) fragment("dialog")).dismiss();
        ((EditText) feedback.findViewById(R.id.editTextEmail)).setText("guest@example.com");
        // With only the e-mail filled, the empty message is the next check.
        host.click(feedback.getString(R.string.send));
        assertEquals(feedback.getString(R.string.feedback_message_empty), dialogText("dialog"));
        ((DialogFragment) fragment("dialog")).dismiss();

        // a complaint about a shop (the fourth type asks for the place), found by its name
        feedback.findViewById(R.id.textViewMessageType).performClick();
        // The shadow's latest list popup is the message-type menu the click just opened.
        shadowOf(host.app).getLatestListPopupWindow().performItemClick(3);
        assertEquals("Жалоба на магазин", ((TextView) feedback.findViewById(R.id.textViewMessageType)).getText().toString());
        ((EditText) feedback.findViewById(R.id.editTextSearch)).setText("Свеж");
        // The step lets the search field's filter run and show its suggestion popup before item 0
        // is picked.
        host.step();
        shadowOf(host.app).getLatestListPopupWindow().performItemClick(0);
        // Picking the suggestion puts the place's full name into the search field.
        assertEquals("Супермаркет «Свежий рынок»", ((EditText) feedback.findViewById(R.id.editTextSearch)).getText().toString());
        ((EditText) feedback.findViewById(R.id.editTextMessage)).setText("Долго ждал на кассе");
        // The click is expected to start the picker for a result; answer consumes that request.
        feedback.findViewById(R.id.buttonAddPhoto).performClick();
        host.step();
        // Three bytes are enough, since the check is only that one thumbnail is added to
        // photoLayout.
        File file = new File(feedback.getCacheDir(), "queue.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        answer(feedback, new Intent().setData(Uri.fromFile(file)));
        // A single data URI adds exactly one child to the photo layout.
        assertEquals(1, ((ViewGroup) feedback.findViewById(R.id.photoLayout)).getChildCount());
        host.click(feedback.getString(R.string.send));
        // The send runs with the e-mail, the message, the shop complaint type, the place and the
        // photo all set.
        assertTrue(host.runUntil(() -> dialog("dialog") != null, 20_000));
        // The dialog text must equal the upload message resource formatted with "A-1".
        assertEquals(feedback.getString(R.string.feedback_uploaded_message, "A-1"), dialogText("dialog"));
    }

    @Test
    public void recordedVideoIsUploaded() {
        // Sign-in is needed because the upload goes to the account.
        start(true);
        // The reference is kept because the camera request and the checks below belong to this
        // instance.
        MainActivity main = (MainActivity) host.top();
        // The actions run inside await so the SendVideo broadcast cannot arrive before the wait
        // starts.
        String id = host.await(() -> {
            host.click(host.app.getString(R.string.capture_video));
            // 200 ms lets the capture button's handler start the camera request that answer picks
            // up.
            host.run(200);
            // RESULT_OK with no data Intent stands for a finished recording.
            answer(main, null);
        }, ActionsEnum.SendVideo, 30_000).getStringExtra("id");
        // The id in the SendVideo broadcast must be "1".
        assertEquals("1", id);
        // The splash that covers the upload must be gone before the indicator is read.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.splashLayout).getVisibility() != View.VISIBLE, 5_000));
        // The progress indicator must show "100" when the upload has finished.
        assertEquals("100", ((TextView) main.findViewById(R.id.circleProgressIndicator)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The app's start from the launcher, past the tutorial to the Presents tab; with login, a user with an account. */
    private void start(boolean login) {
        // Launches the app from the launcher and brings it past the tutorial to the Presents tab,
        // as the Javadoc states.
        host.startApp();
        // what the device's user allowed: the camera and storage for receipts, notifications
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // Without login, the test stays on the main screen with no account.
        if (!login) return;
        UserRegLoginLoader loader = new UserRegLoginLoader(host.app);
        // Registration must come first: login reads the SMS code the stub server issued for this
        // phone, and loadAccount needs the session from login.
        host.await(() -> loader.register("Тест", PHONE), ActionsEnum.Register, 30_000);
        host.await(() -> loader.login(PHONE, host.server.lastSmsCode(PHONE)), ActionsEnum.Login, 30_000);
        // The loaded account is what DaoUtils.getUserInfo later returns for the device id.
        host.await(() -> new UserInfoLoader(host.app).loadAccount(host.app), ActionsEnum.LoadUserAccount, 30_000);
    }

    /** The account reloaded from the server shows the balance (an earlier reload may still land first). */
    private void assertBalance(int expected) {
        // The reload is started without waiting on its broadcast, and the stored balance is polled
        // instead, so an older reload landing first only delays the match.
        new UserInfoLoader(host.app).loadAccount(host.app);
        // The result of runUntil is not asserted here. The next line asserts the balance, so a
        // timeout reports the expected and actual values.
        host.runUntil(() -> DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getBalance() == expected, 10_000);
        assertEquals(expected, DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getBalance());
    }

    /** The Presents tab's receipt button, the QR text as the scanner leaves it, sent; waits for the answer's dialog. */
    private void sendQr(String text) {
        // When the QR screen is already on top, as with repeated sends, the scan button is not
        // pressed again.
        if (!(host.top() instanceof QRActivityEnter)) {
            host.top().findViewById(R.id.buttonScanCheck).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof QRActivityEnter, 10_000));
        }
        // A dialog left from the last answer is dismissed, so the wait below cannot be met by the
        // old dialog.
        if (dialog("dialog") != null) ((DialogFragment) fragment("dialog")).dismiss();
        // 100 ms gives the dismissal time to take effect before the new text is typed.
        host.run(100);
        ((EditText) host.top().findViewById(R.id.editTextQr)).setText(text);
        host.click(host.top().getString(R.string.send));
        // Both accepted and refused answers show the "dialog" fragment, so callers read its text
        // to tell them apart.
        assertTrue(host.runUntil(() -> dialog("dialog") != null, 20_000));
    }

    /** The picker's answer: a photo whose bytes carry the receipt's text, as the stub server reads it. */
    private void photo(Activity screen, String text) throws IOException {
        // The take-photo click must queue a request for a result, which answer then answers.
        host.click(screen.getString(R.string.take_photo));
        // The cache dir is the screen's own, and a later call reuses the same file name.
        File file = new File(screen.getCacheDir(), "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The photo is returned as a file URI in the result's data.
        answer(screen, new Intent().setData(Uri.fromFile(file)));
    }

    /** The system's part in startActivityForResult: the answer to the screen's last request. */
    private void answer(Activity screen, Intent data) {
        // This removes the oldest queued request. With none queued it returns null and the next
        // line fails, so each answer needs a request started before it.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The request's own Intent is passed back so the shadow can match it to the request code
        // the screen used.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, data);
        // The step lets the screen's onActivityResult work run before callers check the views.
        host.step();
    }

    private void menu(MenuRecordType type) {
        // Requires the main screen on top with its menu list.
        ListView menu = host.top().findViewById(R.id.listViewMainMenu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Every entry with the given record type is clicked, each with its position as the id.
            if (((MenuRecord) menu.getItemAtPosition(i)).getRecordType() == type) menu.performItemClick(null, i, i);
        }
        // 200 ms lets the new activity start; callers still poll for the screen they expect.
        host.run(200);
    }

    private static int row(ListView list, Predicate<Transaction> which) {
        // The first matching position is returned; the list's items are cast to Transaction.
        for (int i = 0; i < list.getCount(); i++) if (which.test((Transaction) list.getItemAtPosition(i))) return i;
        // An AssertionError fails the test when no row matches.
        throw new AssertionError("no such row");
    }

    private Object fragment(String tag) {
        // The top activity must be an AppCompatActivity, or the cast fails.
        return ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) fragment(tag);
        // A fragment that is found but no longer added counts as no dialog, as does a missing one.
        return dialog == null || !dialog.isAdded() ? null : dialog.getView();
    }

    private String dialogText(String tag) {
        // Fails with a NullPointerException when the tagged dialog is absent, so callers wait for
        // it first.
        return ((TextView) dialog(tag).findViewById(R.id.textViewDescription)).getText().toString();
    }

    private static BroadcastReceiver receiver(java.util.function.Consumer<Intent> onReceive) {
        // The receiver passes every Intent it gets to the consumer; the Context is ignored.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onReceive.accept(intent);
            }
        };
    }

    /**
     * Feedback: the camera denied once is asked for again; images picked several at once are all
     * attached; one of them gone before the send is told, the progress hidden; the thanks for a
     * send answered while the form is away show on its return.
     */
    @Test
    public void feedbackAsksForTheCameraAgainAndTakesSeveralImages() throws IOException {
        // The camera is denied with a rationale to show, so the add-photo click must ask for it.
        start(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        menu(MenuRecordType.Feed);
        assertTrue(host.runUntil(() -> host.top() instanceof FeedbackActivity
                && host.top().findViewById(R.id.splashLayoutBlank).getVisibility() != View.VISIBLE, 10_000));
        Activity feedback = host.top();
        feedback.findViewById(R.id.buttonAddPhoto).performClick();
        host.step();
        // The first click must request CAMERA as the first permission of its request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(feedback).getLastRequestedPermission().requestedPermissions[0]);
        // The permission screen is taken off the result queue, so that answer later receives the
        // picker request, not this one.
        shadowOf(feedback).getNextStartedActivityForResult(); // the system's permission screen
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera now granted, the second click opens the picker.
        feedback.findViewById(R.id.buttonAddPhoto).performClick();
        host.step();
        File one = new File(feedback.getCacheDir(), "one.jpg");
        File two = new File(feedback.getCacheDir(), "two.jpg");
        for (File file : new File[]{one, two}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // The two URIs come back as ClipData items rather than as the data URI, as a picker does
        // for several images.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(one));
        picked.addItem(new ClipData.Item(Uri.fromFile(two)));
        Intent result = new Intent();
        result.setClipData(picked);
        answer(feedback, result);
        // Both clip items must be attached, one child per image in pick order.
        assertEquals(2, ((ViewGroup) feedback.findViewById(R.id.photoLayout)).getChildCount());
        // The second file is removed from disk while its thumbnail stays.
        assertTrue(two.delete());
        ((EditText) feedback.findViewById(R.id.editTextEmail)).setText("guest@example.com");
        ((EditText) feedback.findViewById(R.id.editTextMessage)).setText("Долго ждал на кассе");
        host.click(feedback.getString(R.string.send));
        host.run(200);
        // The missing file must produce the error dialog, not a send.
        assertEquals(feedback.getString(R.string.error), ((TextView) dialog("dialog").findViewById(R.id.textViewCaption)).getText().toString());
        // The progress splash must be hidden again after the error.
        assertTrue(feedback.findViewById(R.id.splashLayoutBlank).getVisibility() != View.VISIBLE);
        // without it the rest goes; the answer that comes while the form is away shows on return
        ((DialogFragment) fragment("dialog")).dismiss();
        ((ViewGroup) feedback.findViewById(R.id.photoLayout)).getChildAt(1).findViewById(R.id.deletePhotoButton).performClick();
        // The send and the move to another screen run inside await, so the FeedbackSend answer
        // arrives while the form is not on top.
        host.await(() -> {
            ((FeedbackActivity) feedback).sendFeed(null);
            feedback.startActivity(new Intent(feedback, InfoActivity.class));
        }, ActionsEnum.FeedbackSend, 20_000);
        // Closing the InfoActivity brings the same form instance back.
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == feedback && dialog("dialog") != null, 10_000));
        // The thanks caption must show once the form is on top again.
        assertEquals(feedback.getString(R.string.thanks), ((TextView) dialog("dialog").findViewById(R.id.textViewCaption)).getText().toString());
    }

    /** Ticks made before the screen is recreated (a rotation) go with the receipt; its reply while away shows on return. */
    @Test
    public void photoReceiptTicksOutliveARotationAndTheReplyWaitsForTheScreen() throws IOException {
        // Leaves a signed-in photo user on the photo tutorial.
        photoTutorial();
        photo(host.top(), PHOTO);
        host.click(host.top().getString(R.string.send));
        // The result screen opens once the upload has been read.
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoRecognizeResActivity, 20_000));
        for (int box : new int[]{R.id.checkBoxSum, R.id.checkBoxDate, R.id.checkBoxPlace}) {
            host.top().findViewById(box).performClick();
            host.step();
        }
        // The ticked instance is kept, so the wait below can tell when a new instance has replaced
        // it.
        Activity rotated = host.top();
        // recreate builds a new instance of the screen, as a rotation does.
        rotated.recreate();
        assertTrue(host.runUntil(() -> host.top() != rotated, 5_000));
        // The new instance must still hold the three ticks, since confirm is called on it without
        // ticking again.
        PhotoRecognizeResActivity screen = (PhotoRecognizeResActivity) host.top();
        // The confirm and the move away run inside await, so the ConfirmReceipt answer arrives
        // while the screen is away.
        host.await(() -> {
            screen.confirm(null);
            screen.startActivity(new Intent(screen, InfoActivity.class));
        }, ActionsEnum.ConfirmReceipt, 10_000);
        // Finishing InfoActivity returns to the recreated screen, which must then show the reply
        // dialog.
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == screen && dialog("dialog") != null, 10_000));
        // The receipt confirmed after the rotation earns the same 100 plus 123.
        assertBalance(100 + 123);
    }

    /** A signed-in user whose receipts go by photo, on the photo tutorial from the scan button. */
    private void photoTutorial() {
        start(true);
        // the account's vtype 3: receipts by photo (the stub gives every user 1, receipts by QR)
        UserInfo user = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
        user.setVtype(3);
        DaoUtils.createOrUpdateUserInfo(user);
        host.top().findViewById(R.id.buttonScanCheck).performClick();
        // With vtype 3 the scan button must open the photo tutorial instead of the QR screen.
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoTutorialActivity, 10_000));
    }
}
