/*
 * Lets the user pick or shoot a receipt photo, preview it and upload it, then chains two loader
 * broadcasts. takePhoto asks for the camera permission if needed and opens a chooser.
 * onActivityResult stores the chosen uri and shows a thumbnail, and sendPhoto streams that uri to
 * ReceiptLoader.send. The SendReceipt broadcast starts validate with the returned id, and the
 * ValidateReceipt broadcast passes the recognized data on and closes this screen. Both receivers
 * are registered in onCreate and removed in onDestroy.
 */
package com.allator.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.beans.RecWrapper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ReceiptLoader;
import com.allator.ui.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A receipt by photo: the photo (camera or picker) is uploaded with its percent shown (SendReceipt
 * gives the receipt id), then validated (ValidateReceipt: the server reads the photo; the app has no
 * text of its own to send), and the recognized fields go to PhotoRecognizeResActivity to be
 * confirmed.
 */
public class PhotoTutorialActivity extends BaseActivity {

    private static final String UPLOAD_URL = "https://api.mall-service.example/receipt/create";
    /**
     * Request code of the chooser. onActivityResult acts only on this code with RESULT_OK, so a
     * cancelled chooser leaves photoUri as it was.
     */
    private static final int PICK_PHOTO = 112;

    /**
     * The receipt a new photo is for; null uploads a new receipt.
     */
    protected String receiptId;
    /**
     * Set each time chooseSource builds a camera intent, even if the user then picks from the
     * picker. onActivityResult falls back to it when the result carries no data uri.
     */
    private Uri outputFileUri; // where the camera writes
    /**
     * Null until a photo has been chosen and its thumbnail decoded; sendPhoto refuses to upload
     * while it is null.
     */
    private Uri photoUri;      // the photo to upload
    /**
     * Shared by both steps: sendPhoto starts the upload with it, and SendReceiver continues with
     * validate.
     */
    private ReceiptLoader loader;
    private SendReceiver sendReceiver;
    private ValidateReceiver validateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_tutorial);
        loader = new ReceiptLoader(this);
        sendReceiver = new SendReceiver();
        validateReceiver = new ValidateReceiver();
        // Registered for the whole life of the activity rather than only while it is visible, so
        // an answer that arrives while another screen is on top is still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(sendReceiver, new IntentFilter(ActionsEnum.SendReceipt.name()));
        LocalBroadcastManager.getInstance(this).registerReceiver(validateReceiver, new IntentFilter(ActionsEnum.ValidateReceipt.name()));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(validateReceiver);
        super.onDestroy();
    }

    /**
     * With the permission already granted the chooser opens at once. Otherwise it opens from
     * onRequestPermissionsResult after the user answers the inherited PERM_REQUEST request.
     */
    public void takePhoto(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            chooseSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERM_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the camera the picker is still offered.
        if (requestCode == PERM_REQUEST) {
            chooseSource();
        }
    }

    /**
     * A chooser of the image picker and, with the camera permission, the camera writing into a
     * file of its own under Pictures/ (shared through the FileProvider).
     */
    private void chooseSource() {
        // Stays empty when the camera permission is missing or the file can't be made; the chooser
        // then offers only the picker.
        List<Intent> cameraIntents = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                // createTempFile picks a new unique name on each call, so every shot gets its own
                // file in the app's external Pictures directory.
                File file = File.createTempFile("receipt", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                // The authority is the package name plus ".fileprovider". getUriForFile throws
                // IllegalArgumentException for a file outside the provider's configured paths,
                // which the catch below handles.
                outputFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // The camera app needs write access to the content uri to store the picture there.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntents.add(captureIntent);
            } catch (IOException | IllegalArgumentException e) {
                // A failure only drops the camera option; the picker is still offered below.
                Log.e(TAG, e.getMessage(), e);
            }
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        // The picker is the chooser's main intent, and the camera intent is added through
        // EXTRA_INITIAL_INTENTS, so both appear in one list.
        Intent chooser = Intent.createChooser(galleryIntent, getString(R.string.take_photo));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        startActivityForResult(chooser, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
            // A picked image comes as the data uri; the camera writes into outputFileUri and
            // returns none.
            photoUri = data != null && data.getData() != null ? data.getData() : outputFileUri;
            // The preview comes from Utils.getThumbnail with 800. An IOException clears photoUri,
            // so a photo that can't be read is never uploaded.
            try {
                ((ImageView) findViewById(R.id.imageViewReceipt)).setImageBitmap(Utils.getThumbnail(this, photoUri, 800));
            } catch (IOException e) {
                photoUri = null;
                showMessage(getString(R.string.error), e.getMessage());
            }
        }
    }

    public void sendPhoto(View view) {
        if (photoUri == null) {
            showMessage(getString(R.string.attention), getString(R.string.photo_empty));
            return;
        }
        try {
            ((TextView) findViewById(R.id.circleProgressIndicator)).setText("");
            showProgress(true);
            // A null receiptId uploads a new receipt, and a set one sends a new photo for that
            // receipt. openInputStream can throw FileNotFoundException, an IOException, which
            // hides the progress and shows the message.
            loader.send(getContentResolver().openInputStream(photoUri), UPLOAD_URL, receiptId, null);
        } catch (IOException e) {
            hideProgress();
            showMessage(getString(R.string.error), e.getMessage());
        }
    }

    private class SendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The upload's answer carries the receipt id in extra "id". Validation is asked for
            // that id, and the progress stays on until ValidateReceiver runs.
            loader.validate(intent.getStringExtra("id"), null);
        }
    }

    private class ValidateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // The recognized fields go on as the parcelable "data". This screen finishes, so back
            // from the confirming screen does not return to the upload.
            Intent resIntent = new Intent(PhotoTutorialActivity.this, PhotoRecognizeResActivity.class);
            RecWrapper data = intent.getParcelableExtra("data");
            resIntent.putExtra("data", data);
            startActivity(resIntent);
            finish();
        }
    }
}
