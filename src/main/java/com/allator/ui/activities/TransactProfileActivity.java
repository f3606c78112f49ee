/*
 * Profile screen that shows the stored user's balance, phone, name, email, gender, birthday and
 * avatar, lets the user edit them, and sends the changes. onCreate registers three local receivers
 * and asks UserInfoLoader for the account. LoadUserInfoReceiver then runs init, which reads the
 * user and service data through DaoUtils, fills the views, requests the avatar bytes (handled by
 * LoadAvatarReceiver) and builds the navigation menu. saveProfile copies the edited values into
 * the cached userInfo and sends them, plus a JPEG of any newly picked avatar.
 * UpdateUserInfoReceiver stores userInfo on success and runs init again. chooseAvatar and
 * onActivityResult share cameraFile and set outputFileUri, which saveProfile uploads.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.allator.GA;
import com.allator.R;
import com.allator.beans.ScreenName;
import com.allator.beans.ServiceData;
import com.allator.beans.TransactRecord;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserInfoLoader;
import com.allator.ui.InterchangeListener;
import com.allator.ui.adapters.TransactMenuAdapter;
import com.allator.ui.dialogs.DatePickerDialog;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.RoundedImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactProfileActivity extends BaseActivity {
    private static String TAG = "com.allator.ui.activities.TransactProfileActivity";
    @BindView(R.id.textViewBalls)
    TextView textViewBalls;
    @BindView(R.id.textViewSex)
    TextView textViewSex;
    @BindView(R.id.spinnerDate)
    TextView spinnerDate;
    /**
     * Holds the sex string array. A position plus one is the gender code: init maps the code to a
     * position and saveProfile maps the label back.
     */
    private ArrayAdapter<String> adapter;
    @BindView(R.id.imageViewAvatar)
    RoundedImageView imageViewAvatar;
    @BindView(R.id.listViewTransactionMenu)
    ListView listViewTransactionMenu;
    @BindView(R.id.editTextEmail)
    EditText editTextEmail;
    @BindView(R.id.editTextName)
    EditText editTextName;
    @BindView(R.id.textViewPhone)
    TextView textViewPhone;
    private ListPopupWindow listPopupWindow;
    private UpdateUserInfoReceiver updateUserInfoReceiver;
    private LoadUserInfoReceiver loadUserInfoReceiver;
    private LoadAvatarReceiver loadAvatarReceiver;
    /**
     * Assigned by init from the database. saveProfile edits it in place and UpdateUserInfoReceiver
     * persists it.
     */
    private UserInfo userInfo;
    /**
     * Set only after a picked image was decoded for the preview; while null, saveProfile sends no
     * avatar.
     */
    private Uri outputFileUri;
    /**
     * File named in chooseAvatar for camera apps to write into. onActivityResult falls back to it
     * when the result has no uri.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transact_profile);
        ButterKnife.bind(this);
        GA.sendScreenEvent(ScreenName.ProfilePage.name());

        listPopupWindow = new ListPopupWindow(this);
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.sex));
        listPopupWindow.setAdapter(adapter);
        // Picking an entry only changes the label; the gender code is derived from that text at
        // save time.
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                textViewSex.setText(adapter.getItem(position));
                listPopupWindow.dismiss();
            }
        });

        // All three receivers are registered before loadAccount, so its broadcasts have listeners.
        updateUserInfoReceiver = new UpdateUserInfoReceiver();
        IntentFilter intentFilter = new IntentFilter(
                ActionsEnum.UpdateUserAccount.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(
                updateUserInfoReceiver, intentFilter);
        loadAvatarReceiver = new LoadAvatarReceiver();
        intentFilter = new IntentFilter(ActionsEnum.LoadAvatar.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(
                loadAvatarReceiver, intentFilter);
        loadUserInfoReceiver = new LoadUserInfoReceiver();
        intentFilter = new IntentFilter(ActionsEnum.LoadUserAccount.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(
                loadUserInfoReceiver, intentFilter);
        // LoadUserInfoReceiver hides the progress after init has run.
        showProgress(true);
        new UserInfoLoader(this).loadAccount(this);
    }

    private void init() {
        try {
            // Cleared first because init also runs again after a save, and a user with no email
            // must not keep the old text.
            editTextEmail.setText("");

            userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
            ServiceData serviceData = DaoUtils.readServiceData();

            // Stays 0 when the service value is null or not a number, because the exception is
            // swallowed.
            int bonusAmountEmail = 0;
            try {
                bonusAmountEmail = Integer.parseInt(serviceData.getBonusEmail());
            } catch (Exception e) {
            }

            textViewBalls.setText(String.format("%d", userInfo.getBalance()));
            // A positive msisdn is shown as its number, anything else as empty text. The leading
            // "" makes the result a String.
            textViewPhone.setText("" + (userInfo.getMsisdn() > 0 ? userInfo.getMsisdn() : ""));
            // For a bonus of "50" the hint is "+50 " followed by Utils.getBalls(this, 50). A null
            // or "0" bonus leaves the hint unchanged.
            if (serviceData.getBonusEmail() != null && !serviceData.getBonusEmail().equals("0"))
                editTextEmail.setHint(String.format("+%s %s",
                        serviceData.getBonusEmail(),
                        Utils.getBalls(this, bonusAmountEmail)));

            String fullname = userInfo.getFullname();
            // A literal "null" text is treated as no name.
            editTextName.setText(fullname == null || fullname.equals("null") ? "" : fullname);
            // A gender code of 1 or more selects position code minus one, so code 2 selects
            // position 1. Code 0 or below selects the first entry.
            int genderPosition = 0;
            if (userInfo.getGender() > 0)
                genderPosition = userInfo.getGender() - 1;
            textViewSex.setText(adapter.getItem(genderPosition));
            // When a new email is pending and unconfirmed, the field stays empty and shows the
            // confirm hint, replacing any bonus hint. Otherwise the field shows the current email.
            if (userInfo.getEmailConfirm() == 0 && userInfo.getEmailNew() != null && userInfo.getEmailNew().length() > 0) {
                editTextEmail.setHint(getString(R.string.confirm_email));
            } else {
                if (userInfo.getEmail() != null) {
                    editTextEmail.setText(userInfo.getEmail());
                }
            }

            // With no stored birthday the label shows today's date.
            Calendar calendar = Calendar.getInstance();
            if (userInfo.getBirthday() != null)
                calendar.setTime(userInfo.getBirthday());

            // Day, full month name and year in the default locale, for example 5 March 1990 in
            // English. saveProfile parses this text back into a date.
            spinnerDate.setText(String.format("%te %tB %tY",
                    calendar,
                    calendar,
                    calendar));
            // The avatar arrives later through LoadAvatarReceiver.
            if (userInfo.getAvatar() != null)
                new UserInfoLoader(this).loadAvatar(userInfo.getAvatar());
            TransactMenuAdapter menuAdapter = new TransactMenuAdapter(
                    this,
                    R.layout.list_item_transact_menu,
                    TransactRecord.createMenu(this, userInfo.getBonusNew(), userInfo.getBalance()));
            listViewTransactionMenu.setAdapter(menuAdapter);
            Utils.setListViewHeightBasedOnChildren(listViewTransactionMenu);
            listViewTransactionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = null;
                    // Positions 0 to 5 each open a screen. Any other position leaves intent null
                    // and starts nothing. The bonus and favourites screens receive this class's
                    // name as "activity", and favourites also receives "fragment" set to "Main".
                    switch (position) {
                        case 0:
                            intent = new Intent(TransactProfileActivity.this,
                                    UserBonusActivity.class);
                            intent.putExtra("activity", TransactProfileActivity.class.getCanonicalName());
                            break;
                        case 1:
                            intent = new Intent(TransactProfileActivity.this,
                                    UserTransactionsActivity.class);
                            break;
                        case 2:
                            intent = new Intent(TransactProfileActivity.this,
                                    FavoriteMasterActivity.class);
                            intent.putExtra("fragment", "Main");
                            intent.putExtra("activity", TransactProfileActivity.class.getCanonicalName());
                            break;
                        case 3:
                            intent = new Intent(TransactProfileActivity.this,
                                    InviteActivity.class);
                            break;
                        case 4:
                            intent = new Intent(TransactProfileActivity.this,
                                    SettingsActivityWB.class);
                            break;
                        case 5:
                            intent = new Intent(TransactProfileActivity.this,
                                    FeedbackActivity.class);
                            break;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
            });
        } catch (Exception e) {
            // Any failure inside init ends here, leaving the views that were filled before it as
            // they are.
            showMessage(getString(R.string.error), getString(R.string.request_to_developer));
        }
    }

    public void back(View view) {
        finish();
    }

    public void quit(View view) {
        // The static session values are cleared before the database write, so they stay cleared
        // even when that write fails; the activity finishes either way.
        UserInfo.USER_ID = 0;
        UserInfo.AUTH_KEY = null;
        try {
            userInfo.setAuthKey(null);
            userInfo.setAppid(null);
            DaoUtils.createOrUpdateUserInfo(userInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                updateUserInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                loadUserInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                loadAvatarReceiver);
    }

    public void setSex(View view) {
        // The gender popup opens anchored to the tapped view.
        listPopupWindow.setAnchorView(view);
        listPopupWindow.show();
    }


    public void setBirthDate(View view) {
        // Defaults to 1 January 1997 when no birthday is stored. The day is the wheel's index, 0
        // for the 1st; month is zero-based, as in Calendar.
        int dayOfMonth = 0, month = 0, year = 1997;
        Date birthdate = userInfo.getBirthday();
        if (birthdate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthdate);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) - 1;
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }
        // The listener gets the picked date as an array of day, month and year, with the day used
        // as Calendar.DATE. Only the label changes; userInfo's birthday is updated in saveProfile
        // by parsing that label.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this, dayOfMonth, month, year, new InterchangeListener<int[]>() {
            @Override
            public void dataChanged(int[] result) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DATE, result[0]);
                calendar.set(Calendar.MONTH, result[1]);
                calendar.set(Calendar.YEAR, result[2]);
                spinnerDate.setText(String.format("%te %tB %tY",
                        calendar,
                        calendar,
                        calendar));
            }
        });
        datePickerDialog.show();
    }

    public void saveProfile(View view) {
        Log.i(TAG, "proceed saveProfile");
        String email = editTextEmail.getText().toString();
        String fullname = editTextName.getText().toString();
        // Clearing a one-character name makes the check below reject it as well, so names shorter
        // than two characters are not saved.
        if (fullname.length() == 1)
            fullname = "";
        // Turns the label back into a code, so the second entry gives 2. A label not in the array
        // gives -1 + 1 = 0.
        int gender = adapter.getPosition(textViewSex.getText().toString()) + 1;
        String mydate = spinnerDate.getText().toString();
        // Today's date is kept when the label cannot be parsed.
        Date myBirthdate = new Date();
        try {
            myBirthdate = new SimpleDateFormat("dd MMM yyyy").parse(mydate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The date goes to the server in ISO form, for example 1990-03-05.
        String birthdayIso = new SimpleDateFormat("yyyy-MM-dd")
                .format(myBirthdate);

        if (fullname.length() < 2){
            showMessage(getString(R.string.attention), getString(R.string.user_not_filled));
        } else {
            try {
                ByteArrayInputStream byteArrayInputStream = null;
                // A picked avatar is scaled to the avatar view's width, rotated as Utils decides,
                // and compressed to JPEG at quality 100 into a stream. A null stream means the
                // avatar is not changed.
                if (outputFileUri != null) {
                    Bitmap bitmap = Utils.getThumbnail(this, outputFileUri, imageViewAvatar.getWidth());
                    bitmap = Utils.rotateImageIfRequired(TransactProfileActivity.this, bitmap, outputFileUri);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] data = byteArrayOutputStream.toByteArray();
                    byteArrayInputStream = new ByteArrayInputStream(data);
                }
                userInfo.setFullname(fullname);
                // An empty field (as under the confirm hint) is not sent, so it changes nothing.
                if (email.length() > 0)
                    userInfo.setEmailNew(email);
                userInfo.setGender(gender);
                userInfo.setBirthday(myBirthdate);
                // Changing to a different email resets the confirmation and clears the confirmed
                // address, so the next init shows the confirm hint.
                if (userInfo.getEmail() != null
                        && userInfo.getEmailNew() != null
                        && !userInfo.getEmail().equals(userInfo.getEmailNew())) {
                    userInfo.setEmailConfirm(0);
                    userInfo.setEmail(null);
                }
                // UpdateUserInfoReceiver hides the progress on both outcomes.
                showProgress(true);
                new UserInfoLoader(this).update(email, gender, fullname,
                        birthdayIso, byteArrayInputStream);
            } catch (Exception e) {
                showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            }
        }
    }

    public void chooseAvatar(View view) {
        chooseAvatar();
    }

    /**
     * Builds a chooser. It offers a document picker for images, plus one direct intent per camera
     * app, each writing to a timestamped file in the app's external Pictures folder, which the
     * FileProvider hands to the camera.
     */
    private void chooseAvatar() {
        // The Pictures folder in the app's external files dir; mkdirs creates it when it is
        // missing.
        final String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator;
        File file = new File(path);
        file.mkdirs();
        String fileName = System.currentTimeMillis() + ".jpg";
        cameraFile = new File(path, fileName);
        // The FileProvider authority is the package name plus ".fileprovider".
        final Uri cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Each camera activity gets its own explicit copy of the capture intent carrying the
            // shared output uri.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            cameraIntents.add(intent);
        }
        final Intent galleryIntent = new Intent();
        galleryIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        galleryIntent.setType("image/*");
        // The document picker is the chooser's main target, and the camera intents are added as
        // extra initial choices.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Выберите изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));
        // Request code 112 is the one onActivityResult checks for.
        startActivityForResult(chooserIntent, 112);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 112) {
                Uri sourceUri = null;
                // The picker returns the image uri in data, or several in the clip data, whose
                // first one is taken. Camera results usually carry none, so the camera file is
                // used if it exists.
                if (data != null && data.getData() != null) {
                    sourceUri = data.getData();
                } else if (data != null && data.getClipData() != null) {
                    sourceUri = data.getClipData().getItemAt(0).getUri();
                } else {
                    if (cameraFile.exists()) {
                        sourceUri = Uri.fromFile(cameraFile);
                    }
                }
                // outputFileUri is assigned last, so a failed decode keeps both the preview and
                // the earlier choice.
                try {
                    Bitmap bitmap = Utils.getThumbnail(this, sourceUri, imageViewAvatar.getWidth());
                    bitmap = Utils.rotateImageIfRequired(TransactProfileActivity.this, bitmap, sourceUri);
                    imageViewAvatar.setImageBitmap(bitmap);
                    imageViewAvatar.invalidate();
                    outputFileUri = sourceUri;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class UpdateUserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            if (intent.getBooleanExtra("success", false)) {
                try {
                    // The edited userInfo is stored only after the server reports success. init
                    // then reloads from the database, so the views show the stored values.
                    DaoUtils.createOrUpdateUserInfo(userInfo);
                    showMessage(getString(R.string.thanks), getString(R.string.changes_stored));
                    init();
                } catch (Exception e) {
                    showMessage(getString(R.string.error), getString(R.string.request_to_developer));
                }
            } else {
                // On failure the edits stay in the in-memory userInfo but are not written to the
                // database.
                showMessage(getString(R.string.error), getString(R.string.changes_not_stored));
            }
        }
    }

    private class LoadUserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // init fills the views before the progress is hidden.
            init();
            hideProgress();
        }
    }

    private class LoadAvatarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "data" extra carries the encoded image bytes, which are decoded straight into
            // the avatar view.
            byte[] avatar = intent.getByteArrayExtra("data");
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0,
                    avatar.length);
            imageViewAvatar.setImageBitmap(bitmap);
        }
    }
}
