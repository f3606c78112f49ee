/*
 * Shows and edits the user's profile (name, phone, email, gender, birthday, avatar and point
 * balance) and offers a menu that opens the bonus, transaction, invite and settings screens.
 * onCreateView registers two local broadcast receivers and starts an account load. When the load
 * broadcast arrives, init fills the views from the locally stored UserInfo and ServiceData. Edits
 * live only in the views, plus outputFileUri for the avatar, until saveProfile copies them into
 * userInfo and sends them through UserInfoLoader.update. The update broadcast then writes userInfo
 * to the local store on success. userInfo is null until init has run, so saveProfile expects the
 * load to have finished first.
 */
package com.allator.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.allator.R;
import com.allator.beans.RkeeperInfo;
import com.allator.beans.ServiceData;
import com.allator.beans.TransactRecord;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserInfoLoader;
import com.allator.ui.InterchangeListener;
import com.allator.ui.activities.ConvertActivity;
import com.allator.ui.activities.InviteActivity;
import com.allator.ui.activities.SettingsActivityWB;
import com.allator.ui.activities.UserBonusActivity;
import com.allator.ui.activities.UserTransactionsActivity;
import com.allator.ui.adapters.TransactMenuAdapter;
import com.allator.ui.dialogs.DatePickerDialog;
import com.allator.ui.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Страница профиля пользователя
 */
public class ProfileFragment extends Fragment {

    /**
     * Log tag; getName gives the fully qualified class name.
     */
    private static String TAG = ProfileFragment.class.getName();

    @BindView(R.id.imageViewAvatar)
    ImageView imageViewAvatar;
    @BindView(R.id.editTextName)
    EditText editTextName;
    @BindView(R.id.textViewPhone)
    TextView textViewPhone;
    @BindView(R.id.editTextEmail)
    EditText editTextEmail;
    @BindView(R.id.textViewSex)
    TextView textViewSex;
    @BindView(R.id.spinnerDate)
    TextView spinnerDate;
    @BindView(R.id.scrollViewRoot)
    ScrollView scrollViewRoot;
    @BindView(R.id.tvBalls)
    TextView tvBalls;
    @BindView(R.id.listViewTransactionMenu)
    ListView listViewTransactionMenu;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.textViewName)
    TextView textViewName;

    /**
     * Built in init from TransactRecord.createMenu; the click listener there maps item positions 0
     * to 3 to screens.
     */
    private TransactMenuAdapter menuAdapter;

    /**
     * Account snapshot read from the local store in init, null before the first load broadcast.
     * saveProfile writes edits into it before the server has confirmed them.
     */
    private UserInfo userInfo;

    private Unbinder unbinder;
    /**
     * Gender chooser. The adapter's item order defines the gender codes: item i is stored as
     * gender i + 1 and read back the same way in init.
     */
    private ListPopupWindow listPopupWindow;
    private ArrayAdapter<String> adapter;
    /**
     * Image to upload as the avatar. changeAvatar points it at a fresh camera file, and
     * onActivityResult replaces it with the chosen image. saveProfile uploads whatever it holds
     * when it is non-null.
     */
    private Uri outputFileUri;
    /**
     * Both receivers are registered in onCreateView and unregistered in onDestroyView, so they
     * live exactly as long as the view.
     */
    private UpdateUserInfoReceiver updateUserInfoReceiver;
    private LoadUserInfoReceiver loadUserInfoReceiver;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transact_profile, container, false);
        // Binding must come before anything that touches the @BindView fields below; the returned
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        listPopupWindow = new ListPopupWindow(getContext());
        // init and saveProfile also use this adapter to translate between the gender label and its
        // 1-based code, so the array order must match the stored codes.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sex));
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking only changes the label; saveProfile reads the value back from it.
                textViewSex.setText(adapter.getItem(position));
                listPopupWindow.dismiss();
            }
        });

        updateUserInfoReceiver = new UpdateUserInfoReceiver();
        // Receives the result of the UserInfoLoader.update call started by saveProfile.
        IntentFilter intentFilterUpdate = new IntentFilter(ActionsEnum.UpdateUserAccount.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateUserInfoReceiver, intentFilterUpdate);

        loadUserInfoReceiver = new LoadUserInfoReceiver();
        // Receives the completion of loadAccount2 below, which triggers init.
        IntentFilter intentFilterLoad = new IntentFilter(ActionsEnum.LoadUserAccount2.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loadUserInfoReceiver, intentFilterLoad);

        // EventBus requires the fragment to declare at least one @Subscribe method, here onRubs.
        EventBus.getDefault().register(this);

        // The pull gesture is turned off, so the layout serves only as a busy indicator. It shows
        // from here until LoadUserInfoReceiver hides it.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);
        UserInfoLoader userInfoLoader = new UserInfoLoader(getContext());
        // The receivers are registered above, before this call. A local broadcast sent before
        // registration would not be delivered, and init would never run.
        userInfoLoader.loadAccount2();
        return view;
    }

    @Override
    public void onDestroyView() {
        // After unbind the view fields are null. The receivers and the EventBus subscription are
        // removed in the same pass so that later callbacks cannot reach views that no longer
        // exist.
        unbinder.unbind();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateUserInfoReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loadUserInfoReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Fills the views from the stored account. Any exception in the steps below skips the
     * remaining filling and ends in the generic developer error message.
     */
    private void init() {
        try {
            editTextEmail.setText("");

            // Reads the stored account keyed by UserInfo.DEVICE_ID, not anything carried by the
            // broadcast.
            userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);

            ServiceData serviceData = DaoUtils.readServiceData();
            int serviceBonus = 0;
            // A missing or non-numeric bonus leaves serviceBonus at 0. The value is only passed to
            // Utils.getBalls below.
            try {
                serviceBonus = Integer.parseInt(serviceData.getBonusEmail());
            } catch (Exception e) {
            }

            tvBalls.setText(String.format("%d", userInfo.getBalance()));

            // A non-positive msisdn leaves the phone label empty; concatenating with "" turns the
            // number into text.
            String phone = "" + (userInfo.getMsisdn() > 0 ? userInfo.getMsisdn() : "");
            textViewPhone.setText(phone);

            String userName = userInfo.getFullname();
            String anketaText = getString(R.string.fill_anketa);

            // Example: a bonus of "50" appends "+50 " and the getBalls text for 50 to the prompt,
            // while null or "0" leave the prompt bare. The string is appended as stored, so a
            // non-numeric value still shows even though serviceBonus stays 0.
            if (serviceData.getBonusEmail() != null && !serviceData.getBonusEmail().equals("0")) {
                anketaText += String.format("+%s %s", serviceData.getBonusEmail(), Utils.getBalls(getContext(), serviceBonus));
            }

            // The literal text "null" also counts as no name. In that case the prompt is shown,
            // editTextName keeps its previous content, and saveProfile's length check then asks
            // for a name.
            if (userName == null || userName.equals("null") || userName.length() == 0) {
                textViewName.setText(anketaText);
            } else {
                textViewName.setText(userName);
                editTextName.setText(userName);
            }

            // Gender is stored 1-based, with 0 or below meaning unset. Gender 2 shows adapter item
            // 1; gender 0 leaves the label as it was.
            int index = userInfo.getGender() > 0 ? userInfo.getGender() - 1 : -1;
            if (index >= 0) {
                textViewSex.setText(adapter.getItem(index));
            }

            // An unconfirmed new email leaves the field empty (it was cleared at the top) and
            // shows the confirm hint instead of the old address.
            if (userInfo.getEmailConfirm() == 0 && userInfo.getEmailNew() != null && userInfo.getEmailNew().length() > 0) {
                editTextEmail.setHint(getString(R.string.confirm_email));
            } else if (userInfo.getEmail() != null) {
                editTextEmail.setText(userInfo.getEmail());
            }

            Calendar calendar = Calendar.getInstance();

            if (userInfo.getBirthday() != null) {
                calendar.setTime(userInfo.getBirthday());
                // Uses the default locale's full month name; for example, day 5 of the third month
                // shows as "5 March 1997" in English. saveProfile parses this text back.
                spinnerDate.setText(String.format("%te %tB %tY", calendar, calendar, calendar));
            }

            if (userInfo.getAvatar() != null) {
                // Fits the image inside the view first, then crops it to a circle.
                RequestOptions requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new FitCenter(), new CircleCrop()));
                Glide.with(this)
                        .load(userInfo.getAvatar())
                        .apply(requestOptions)
                        .into(imageViewAvatar);
            }

            menuAdapter = new TransactMenuAdapter(getContext(), R.layout.list_item_transact_menu, TransactRecord.createMenu(getContext(), userInfo.getBonusNew(), userInfo.getBalance()));
            listViewTransactionMenu.setAdapter(menuAdapter);
            Utils.setListViewHeightBasedOnChildren(listViewTransactionMenu);
            listViewTransactionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = null;
                    // Positions beyond 3 leave intent null, so nothing opens.
                    switch (position) {
                        case 0:
                            intent = new Intent(getContext(), UserBonusActivity.class);
                            break;
                        case 1:
                            intent = new Intent(getContext(), UserTransactionsActivity.class);
                            break;
                        case 2:
                            intent = new Intent(getContext(), InviteActivity.class);
                            break;
                        case 3:
                            intent = new Intent(getContext(), SettingsActivityWB.class);
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
            UserInfoLoader userInfoLoader = new UserInfoLoader(getContext());
            userInfoLoader.loadRkeeperAccount(getContext());
        } catch (Exception e) {
            Utils.sendError(getContext(), getString(R.string.request_to_developer));
        }
    }

    /**
     * With no stored birthday (or no account loaded yet), the picker starts from 1 January 1997;
     * the day is the wheel's index, 0 for the 1st. The chosen date only changes the label, and
     * saveProfile parses it back from there.
     */
    @OnClick(R.id.spinnerDate)
    public void setBirthDate() {

        int day = 0;
        int month = 0;
        int year = 1997;

        Date birthday = userInfo != null ? userInfo.getBirthday() : null;
        if (birthday != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            day = calendar.get(Calendar.DATE) - 1;
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), day, month, year, new InterchangeListener<int[]>() {
            @Override
            public void dataChanged(int[] date) {
                // Starts from the current date and overwrites day, month and year. The time of day
                // does not matter because only the date is printed.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DATE, date[0]);
                calendar.set(Calendar.MONTH, date[1]);
                calendar.set(Calendar.YEAR, date[2]);
                // Same label format as init, so saveProfile can parse a date from either source.
                spinnerDate.setText(String.format("%te %tB %tY", calendar, calendar, calendar));
            }
        });

        datePickerDialog.show();
    }

    /**
     * Creates an empty JPEG file in the app's own external Pictures directory for the camera to
     * write into. createTempFile adds random digits after the timestamp prefix, so two calls in
     * the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Request code that ties the permission request in changeAvatar to onRequestPermissionsResult.
     */
    protected final int PERM_REQUEST = 10111;

    /**
     * Needs all three permissions. If any is missing, it requests all of them and returns;
     * onRequestPermissionsResult calls it again once they are granted.
     */
    @OnClick(R.id.imageViewAvatar)
    public void changeAvatar() {
        boolean access = true;
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        for (String permission : permissions) {
            int res = ContextCompat.checkSelfPermission(getContext(), permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                access = false;
                break;
            }
        }
        if (!access) {
            requestPermissions(permissions, PERM_REQUEST);
        } else {
            // Determine Uri of camera image to save.
            File file = null;
            try {
                file = createImageFile();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.sendError(getContext(), e.getMessage());
            }
            if (file != null) {
                try {
                    // The authority must match a FileProvider declared with the package name plus
                    // ".fileprovider". The content URI lets the camera app write into the app's
                    // private file.
                    outputFileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    Utils.sendError(getContext(), e.getMessage());
                }

                List<Intent> allIntents = new ArrayList<>();
                PackageManager packageManager = getContext().getPackageManager();

                // collect all camera intents
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                // One explicit intent per installed camera activity, each told to write its
                // picture to outputFileUri. The capture therefore arrives as a file rather than
                // inside the returned intent.
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    allIntents.add(intent);
                }

                // Document picker for images; EXTRA_LOCAL_ONLY keeps out items that would first
                // have to be downloaded.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                // this is now the chooser intent
                Intent chooserIntent = Intent.createChooser(i, "Выберите изображение");

                // Add all other intents
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

                // 112 is the request code that onActivityResult checks.
                startActivityForResult(chooserIntent, 112);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // access becomes true only for this request code when every result is granted. An empty
        // result array, as when the request is interrupted, or any other request code ends in the
        // permission message.
        boolean access = false;
        if (requestCode == PERM_REQUEST) {
            if (grantResults.length > 0) {
                access = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        access = false;
                        break;
                    }
                }
            }
        }
        if (!access) {
            Utils.sendMessage(getContext(), (getString(R.string.message)), getString(R.string.perm_error));
        } else {
            // Re-entering changeAvatar checks the permissions again and, now that they are
            // granted, opens the chooser.
            changeAvatar();
        }
    }

    @OnClick(R.id.textViewSex)
    public void setSex(View view) {
        // Anchoring to the tapped label places the popup next to it.
        listPopupWindow.setAnchorView(view);
        listPopupWindow.show();
    }

    @OnClick(R.id.buttonExit)
    public void exit() {
        // Only calls saveProfile.
        saveProfile();
    }

    /**
     * Reads the edits from the views, checks the name, folds the edits into userInfo and starts
     * the server update. The local store is written only when UpdateUserInfoReceiver reports
     * success.
     */
    public void saveProfile() {
        Log.i(TAG, "proceed saveProfile");

        String email = editTextEmail.getText().toString();
        String name = editTextName.getText().toString();
        if (name.length() == 1) {
            name = "";
        }
        String gender = textViewSex.getText().toString();
        // getPosition returns -1 for a label not in the array (nothing chosen), which becomes 0,
        // the unset code. Item 1 becomes code 2, mirroring init.
        int genderIndex = adapter.getPosition(gender);
        genderIndex++;
        String birthDate = spinnerDate.getText().toString();

        Date date = null;
        String birthDateString = null;
        try {
            // Parses the label format written by init and setBirthDate. An empty label or any
            // other text throws ParseException, leaving date and birthDateString null; the
            // birthday is then kept locally and null is sent. A parsed date is re-formatted as
            // year-month-day, for example 1997-03-05.
            date = new SimpleDateFormat("dd MMM yyyy").parse(birthDate);
            DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
            birthDateString = dfs.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String fullName = name;

        // Names shorter than two characters, including a blanked single character, stop here with
        // a message and nothing is sent.
        if (fullName.length() < 2) {
            Utils.sendMessage(getContext(), getString(R.string.attention), getString(R.string.user_not_filled));
        } else {

            try {
                Bitmap bitmap = null;
                ByteArrayInputStream inputStream = null;
                // outputFileUri is set only after the avatar was tapped. Without that, inputStream
                // stays null and no image is sent.
                if (outputFileUri != null)
                    bitmap = Utils.getThumbnail(getContext(), outputFileUri, imageViewAvatar.getWidth());
                if (bitmap != null) {
                    Bitmap rotatedBitmap = Utils.rotateImageIfRequired(getContext(), bitmap, outputFileUri);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // JPEG at quality 100, held in memory and handed to update as a stream.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                    // The source bitmap is recycled only when rotation produced a separate bitmap
                    // object.
                    if (!rotatedBitmap.equals(bitmap))
                        bitmap.recycle();
                }

                userInfo.setFullname(fullName);
                // An empty field (as under the confirm hint) is not sent, so it changes nothing.
                if (email.length() > 0)
                    userInfo.setEmailNew(email);
                userInfo.setGender(genderIndex);
                if (date != null)
                    userInfo.setBirthday(date);

                // A new address that differs from the stored one clears the confirmed email and
                // its flag, so init shows the confirm hint until the new address is confirmed.
                if (userInfo.getEmail() != null && userInfo.getEmailNew() != null && !userInfo.getEmail().equals(userInfo.getEmailNew())) {
                    userInfo.setEmailConfirm(0);
                    userInfo.setEmail(null);
                }

                // Busy indicator stays on until UpdateUserInfoReceiver hides it.
                swipeRefresh.setRefreshing(true);
                UserInfoLoader userInfoLoader = new UserInfoLoader(getContext());
                userInfoLoader.update(email, genderIndex, fullName, birthDateString, inputStream);

                // The name label changes at once, before the server answers.
                textViewName.setText(userInfo.getFullname());

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    @OnClick(R.id.editTextName)
    public void setCursorVisible() {
        editTextName.setCursorVisible(true);
    }


    /**
     * Get URI to image received from capture by camera.
     *
     * @param data the returned data of the activity result
     */
    public Uri getPickImageResultUri(Intent data) {
        // Several documents picked come as clip data without a data URI; the first is taken.
        if (data != null && data.getData() == null && data.getClipData() != null)
            return data.getClipData().getItemAt(0).getUri();
        // A null result counts as a camera capture, since the camera was told to write to the
        // file; the URI prepared in changeAvatar is then returned. A data URI whose action is not
        // the capture action is returned as the picked image.
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? outputFileUri : data.getData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 112) {
                Uri imageUri = getPickImageResultUri(data);

                try {
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new FitCenter(), new CircleCrop()));
                    Glide.with(this)
                            .load(imageUri)
                            .apply(requestOptions)
                            .into(imageViewAvatar);
                    // Stored so saveProfile uploads this image. It is set only if the load call
                    // above returned without an exception.
                    outputFileUri = imageUri;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class UpdateUserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the indicator started by saveProfile, whatever the outcome.
            swipeRefresh.setRefreshing(false);
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                try {
                    // Persists the userInfo that saveProfile already changed. On failure those
                    // in-memory changes remain but are not stored.
                    DaoUtils.createOrUpdateUserInfo(userInfo);
                    Utils.sendMessage(getContext(), getString(R.string.thanks), getString(R.string.changes_stored));
                } catch (Exception e) {
                    Utils.sendError(getContext(), getString(R.string.request_to_developer));
                }
            } else {
                Utils.sendError(getContext(), getString(R.string.changes_not_stored));
            }
        }
    }

    private class LoadUserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // init runs first; then the indicator switched on in onCreateView is hidden.
            init();
            swipeRefresh.setRefreshing(false);
        }
    }

    @OnClick(R.id.llConvert)
    public void startConvert() {
        startActivity(new Intent(getContext(), ConvertActivity.class));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRubs(RkeeperInfo message) {
    }

}
