/*
 * Collects a feedback message with an email, a type, an optional place and attached images, and
 * sends it through FeedbackLoader. onCreate registers this object on EventBus to receive the type
 * list as a FeedBackEvent, and registers a local receiver for the FeedbackSend action that
 * confirms the upload; onDestroy unregisters both. The loaded types fill a popup whose choice sets
 * selectedFeedTypeId. When the layout has the place field, it searches places stored through
 * DaoUtils. Images come from a chooser that offers the gallery plus each app that handles image
 * capture, once camera permission is held. Each picked image is kept as a Uri, shown as a
 * thumbnail, and opened as a stream only when sendFeed runs.
 */
package com.allator.ui.activities;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allator.GA;
import com.allator.R;
import com.allator.beans.FeedBackType;
import com.allator.beans.Place;
import com.allator.beans.ScreenName;
import com.allator.beans.Status;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.FeedbackLoader;
import com.allator.ui.adapters.SearchResAdapter;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.events.FeedBackEvent;
import com.allator.ui.utils.ContentUriProvider;
import com.allator.ui.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedbackActivity extends BaseActivity {
    /**
     * Temp file that the camera writes into; createImageFile sets it, and getPickImageResultUri
     * clears it when the result came from the gallery instead.
     */
    File mPhotoFile;
    /**
     * Registered as a field initializer so that it exists before the activity starts; a grant goes
     * straight on to chooseSource, and a denial shows perm_error.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    chooseSource();
                } else {
                    showMessage(getString(R.string.attention), getString(R.string.perm_error));
                }
            });
    private List<Place> searchResList;
    private ListPopupWindow listPopupWindow;
    private ListPopupWindow listPopupWindowPlace;
    private ArrayAdapter<FeedBackType> adapter;
    /**
     * Type id sent with the feedback: 0 until types load, then the first type's id, then whatever
     * the user last picks in the popup.
     */
    private int selectedFeedTypeId;
    private FeedLoadedReceiver feedLoadedReceiver;
    private List<FeedBackType> types;

    @BindView(R.id.editTextSearch)
    EditText editTextSearch;
    @BindView(R.id.editTextEmail)
    EditText editTextEmail;
    @BindView(R.id.editTextMessage)
    EditText editTextMessage;
    @BindView(R.id.buttonCancel)
    Button buttonSearchIcon;

    private SearchResAdapter searchResAdapter;
    /**
     * Null until a search result is picked, and sendFeed sends 0 as the place id while it stays
     * null.
     */
    private Place selectedPlace;

    /**
     * Each accepted pick adds one Uri here and one thumbnail to bitmapList, and that image's
     * delete button removes both.
     */
    private List<Uri> uriList;
    private Uri outputFileUri;
    private List<Bitmap> bitmapList;
    /** The thank-you of a reply that came while the form was stopped; onResumeFragments shows it. */
    private AppmallDialog thanksDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        GA.sendScreenEvent(ScreenName.FeedbackPage.name());
        uriList = new ArrayList<>();
        feedLoadedReceiver = new FeedLoadedReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.FeedbackSend.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(feedLoadedReceiver, intentFilter);

        try {

            // The stored email is filled in only for a user who has both an AUTH_KEY and a
            // positive MSISDN.
            if (UserInfo.AUTH_KEY != null && UserInfo.MSISDN > 0){
                UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                editTextEmail.setText(userInfo.getEmailNew());
            }

            listPopupWindow = new ListPopupWindow(this);
            types = new ArrayList<>();
            adapter = new ArrayAdapter<>(FeedbackActivity.this, android.R.layout.simple_list_item_1, types);
            FeedbackLoader feedbackLoader = new FeedbackLoader(this);
            // Progress stays shown until onFeedTypeLoaded receives the types.
            showProgress(true);
            feedbackLoader.loadTypes();
            listPopupWindow.setAdapter(adapter);
            final TextView textViewMessageType = findViewById(R.id.textViewMessageType);
            listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Lookup by position works because the adapter wraps the same types list that
                    // onFeedTypeLoaded refills in place.
                    selectedFeedTypeId = adapter.getItem(position).getId();
                    // Only the fourth entry (position 3) shows the place search field, and any
                    // other choice hides it; the null checks are needed because the field is bound
                    // optionally.
                    if (position == 3 && editTextSearch != null) {
                        editTextSearch.setVisibility(View.VISIBLE);
                    } else {
                        if (editTextSearch != null) editTextSearch.setVisibility(View.GONE);
                    }
                    textViewMessageType.setText(adapter.getItem(position).toString());
                    listPopupWindow.dismiss();
                }
            });

            // Layouts without editTextSearch skip the whole place search setup, which leaves
            // searchResList, the place popup and its adapter null.
            if (editTextSearch != null) {
                searchResList = new ArrayList<>();

                listPopupWindowPlace = new ListPopupWindow(this);
                searchResAdapter = new SearchResAdapter(this, R.layout.list_item_search, searchResList);
                listPopupWindowPlace.setAdapter(searchResAdapter);
                listPopupWindowPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The picked place is remembered for sendFeed, and its title replaces the
                        // typed query in the field.
                        selectedPlace = searchResList.get(position);
                        editTextSearch.setText(selectedPlace.getTitle());
                        listPopupWindowPlace.dismiss();
                    }
                });

                editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // The keyboard's search action runs a search at any text length and hides
                        // the keyboard; returning true consumes the action.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            search(textView.getText().toString());
                            InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });
                editTextSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The end icon is a magnifier while the field is empty and a clear icon
                        // once it has text.
                        if (editable.length() == 0) {
                            editTextSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.magnifier_gray, 0);
                        }
                        if (editable.length() > 0) {
                            editTextSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_search_api_holo_light, 0);
                        }
                        // Empty text clears and dismisses the results. Three or more characters,
                        // e.g. "abc", open the popup if it is not already showing and search again
                        // on every change. One or two characters leave the popup as it is.
                        if (editable.length() == 0) {
                            searchResList.clear();
                            searchResAdapter.notifyDataSetChanged();
                            listPopupWindowPlace.dismiss();

                        } else if (editable.length() > 2) {
                            if (!listPopupWindowPlace.isShowing()) {
                                listPopupWindowPlace.setAnchorView(editTextSearch);
                                listPopupWindowPlace.show();
                            }
                            search(editable.toString());
                        }
                    }
                });

                buttonSearchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting empty text makes afterTextChanged take its empty branch, so the
                        // results are cleared and the popup closes.
                        editTextSearch.setText("");
                    }
                });
            }

        } catch (Exception ex) {
            // Any exception in the setup above ends in this generic message, and the rest of the
            // setup it skipped does not run; bitmapList is still created below.
            showMessage(getString(R.string.error), getString(R.string.request_to_developer));
        }
        bitmapList = new ArrayList<>();
    }

    /**
     * Searches only after Status reports the places update as done, and otherwise just warns.
     * DaoUtils.search returns the list directly, so the results replace searchResList in place and
     * the shared adapter redraws.
     */
    private void search(String search) {
        try {
            Status status = DaoUtils.readStatus();
            if (status != null && status.isPlacesUpdatedDone()) {
                showProgress(true);
                // The query is lowercased with Russian locale rules before matching.
                List<Place> placeList = DaoUtils.search(search.toLowerCase(new Locale("ru")));
                searchResList.clear();
                searchResList.addAll(placeList);
                searchResAdapter.notifyDataSetChanged();
                hideProgress();
            } else {
                showMessage(getString(R.string.attention), getString(R.string.places_not_loaded));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (thanksDialog != null) {
            thanksDialog.show(getSupportFragmentManager(), "dialog");
            // Cleared after showing so that a later resume doesn't show the same dialog again.
            thanksDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases both registrations made in onCreate, the EventBus one and the local broadcast
        // receiver.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedLoadedReceiver);
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Email and message only have to be non-empty, with no format check; the type is the current
     * selectedFeedTypeId and the place id is 0 when none was picked.
     */
    public void sendFeed(View view) {
        String email = editTextEmail.getText().toString();
        String message = editTextMessage.getText().toString();
        if (email.length() == 0) {
            showMessage(getString(R.string.attention), getString(R.string.feedback_email_empty));
        } else if (message.length() == 0) {
            showMessage(getString(R.string.attention), getString(R.string.feedback_message_empty));
        } else {
            showProgress(true);
            FeedbackLoader feedbackLoader = new FeedbackLoader(getApplicationContext());
            try {
                // With no attachments, null is passed instead of an empty list.
                if (uriList.size() == 0) {
                    feedbackLoader.sendFeedback(email, message, null, selectedFeedTypeId, selectedPlace != null ? selectedPlace.getId() : 0);
                } else {
                    // Each attached Uri is opened at send time, in the order the images were
                    // added.
                    List<InputStream> list = new ArrayList<>();
                    for (Uri uri : uriList) {
                        InputStream fileStream = getContentResolver().openInputStream(uri);
                        list.add(fileStream);
                    }
                    feedbackLoader.sendFeedback(email, message, list, selectedFeedTypeId, selectedPlace != null ? selectedPlace.getId() : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An attached image that can no longer be read: nothing is sent, and the user is told.
                hideProgress();
                showMessage(getString(R.string.error), e.getMessage());
            }
        }
    }

    public void chooseMessageType(View view) {
        // The type popup is anchored to whichever view was tapped.
        listPopupWindow.setAnchorView(view);
        listPopupWindow.show();
    }

    private void requestPermissions() {

        // Camera permission is checked before every photo pick; when it is already held, the
        // chooser opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            chooseSource();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // No explanation needed, we can request the permission.
                    requestPermissionLauncher.launch(
                            Manifest.permission.CAMERA);
                } else {
                    // Denied once before: the system still asks again, and a new denial shows
                    // perm_error.
                    requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                }
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "temp";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a generated part to the "temp" prefix, so each call makes a new
        // empty .jpg in the app's external Pictures directory; the returned file is also kept in
        // mPhotoFile.
        File imageFile = File.createTempFile(imageFileName, /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return mPhotoFile = imageFile;
    }

    private void chooseSource() {
        try {
            // If this throws, an error is shown and mPhotoFile keeps whatever value it had before.
            createImageFile();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            this.showMessage(this.getString(R.string.error), e.getMessage(), true);
        }

        Intent pickImageIntent = null;
        // The camera targets need a file to write to, so the chooser opens only while mPhotoFile
        // is set.
        if (this.mPhotoFile != null) {
            try {
                // The file is exposed under the authority of the package name plus
                // ".fileprovider", giving camera apps a content Uri to write to.
                this.outputFileUri = ContentUriProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", this.mPhotoFile);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                this.showMessage(this.getString(R.string.error), e.getMessage(), true);
            }
            List<Intent> intentList = new ArrayList<Intent>();

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
            // One explicit copy of the capture intent is made for each camera activity found, and
            // each copy carries the output Uri and the front-lens extras.
            for (ResolveInfo res : listCam) {
                String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.outputFileUri);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intentList.add(intent);
            }

            // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE may return several images as clip
            // data, which onActivityResult splits into single picks.
            Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            galleryIntent.setType("image/*");

            pickImageIntent = Intent.createChooser(galleryIntent, "Выберите изображение");
            // The camera intents go in as EXTRA_INITIAL_INTENTS, so the chooser offers them beside
            // the gallery targets; 112 is the request code onActivityResult checks.
            pickImageIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            startActivityForResult(pickImageIntent, 112);
        }
    }

    /**
     * A result counts as a camera shot when it has no data Uri, or when its action is
     * ACTION_IMAGE_CAPTURE; the photo is then at outputFileUri. Example: a gallery pick arrives
     * with data set and no capture action, so mPhotoFile is dropped and data.getData() is
     * returned.
     */
    private Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        if (!isCamera)
            this.mPhotoFile = null;
        return isCamera ? this.outputFileUri : data.getData();
    }

    @OnClick(R.id.buttonAddPhoto)
    public void addPhoto() {
        requestPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK for request 112 is handled; a cancelled pick leaves the attachments
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 112) {
                // Several documents picked at once come as clip data with no data URI; each one is
                // added as a single pick.
                if (intent != null && intent.getData() == null && intent.getClipData() != null) {
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++)
                        onActivityResult(requestCode, resultCode, new Intent().setData(intent.getClipData().getItemAt(i).getUri()));
                    return;
                }
                Uri uri = getPickImageResultUri(intent);
                if (uri != null) {
                    uriList.add(uri);
                    try {

                        // The Uri was already added above, so if reading the thumbnail throws, the
                        // image is still sent even though no preview row appears.
                        final Bitmap bitmap = Utils.getThumbnail(this, uri, 400);
                        final ViewGroup photoLayout = findViewById(R.id.photoLayout);
                        LayoutInflater layoutInflater = getLayoutInflater();
                        // Each attachment gets its own inflated row with an image and a delete
                        // button, added to photoLayout.
                        final ViewGroup imageLayout = (ViewGroup) layoutInflater.inflate(R.layout.list_item_feed_image, null);
                        final ImageView imageView = imageLayout.findViewById(R.id.imageViewFeed);

                        bitmapList.add(bitmap);
                        // The tag is the number of thumbnails after this one was added, e.g. "2"
                        // for the second; deleting a row does not renumber the tags already set.
                        imageView.setTag("" + bitmapList.size());
                        imageView.setImageBitmap(bitmap);
                        photoLayout.addView(imageLayout);

                        final ImageButton deleteButton = imageLayout.findViewById(R.id.deletePhotoButton);
                        imageLayout.bringChildToFront(deleteButton);
                        imageLayout.invalidate();
                        // The listener holds this row's bitmap and uri, so pressing delete removes
                        // that row and its entries from both lists.
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                photoLayout.removeView(imageLayout);
                                bitmapList.remove(bitmap);
                                uriList.remove(uri);
                                photoLayout.invalidate();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. It refills the list that the adapter wraps and preselects the first
     * type, so a send without a popup pick uses that type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedTypeLoaded(FeedBackEvent feedEvent) {
        hideProgress();
        types.clear();
        types.addAll(feedEvent.types);
        adapter.notifyDataSetChanged();
        selectedFeedTypeId = types.get(0).getId();
    }

    /**
     * Handles the FeedbackSend broadcast: it ends progress and builds a thanks dialog whose text
     * is feedback_uploaded_message with the "code" extra formatted in; its OK button closes both
     * the dialog and the form.
     */
    private class FeedLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FeedbackActivity.this.hideProgress();
            final String ticketNum = intent.getStringExtra("code");
            final AppmallDialog dialog = new AppmallDialog();
            Bundle bundle = new Bundle();
            bundle.putString("caption", FeedbackActivity.this.getString(R.string.thanks));
            bundle.putString("description", String.format(FeedbackActivity.this.getString(R.string.feedback_uploaded_message), ticketNum));
            dialog.setArguments(bundle);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    FeedbackActivity.this.finish();
                }
            });
            // A stopped form can't show it, so it waits for onResumeFragments.
            if (getSupportFragmentManager().isStateSaved()) thanksDialog = dialog;
            else dialog.show(FeedbackActivity.this.getSupportFragmentManager(), "dialog");
        }
    }
}
