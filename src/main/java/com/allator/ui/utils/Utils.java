package com.allator.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.beans.Status;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Вспомогательные функции: сообщения пользователю, настройки, картинки, размеры view.
 */
public class Utils {

    /**
     * The preferences file the screens also open directly.
     */
    private static final String PREFS = "prefs";

    /**
     * Shows the text in an error dialog on the resumed screen (BaseActivity); its OK also hides
     * the progress overlay.
     */
    public static void sendError(Context context, String text) {
        Intent intent = new Intent(ActionsEnum.Alert.name());
        intent.putExtra("title", context.getString(R.string.error));
        intent.putExtra("text", text);
        intent.putExtra("removeSplash", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendMessage(Context context, String title, String text) {
        Intent intent = new Intent(ActionsEnum.Alert.name());
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void storeInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * 0 when the key is not stored.
     */
    public static int loadInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void storeLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void storeString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * null when the key is not stored.
     */
    public static String loadString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void storeBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * false when the key is not stored.
     */
    public static boolean loadBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * Decodes the image scaled down by a power of two, so its longer side is not much more than
     * size (full size when size is 0).
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        options = new BitmapFactory.Options();
        options.inSampleSize = size > 0 && longer > size ? Integer.highestOneBit(longer / size) : 1;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    /**
     * Turns the bitmap upright as the image's EXIF orientation says; returns it unchanged when no
     * turn is needed.
     */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap bitmap, Uri uri) throws IOException {
        int orientation;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Screen width in pixels.
     */
    public static int getFullWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Stretches the view to the screen width.
     */
    public static void setWidth(Activity activity, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getFullWidth(activity);
        view.setLayoutParams(params);
    }

    /**
     * Makes a list inside a scroll view tall enough for all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int width = listView.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * The row view shown at the adapter position, or a new one from the adapter when the row is
     * off screen.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (pos < first || pos > last) {
            return listView.getAdapter().getView(pos, null, listView);
        }
        return listView.getChildAt(pos - first);
    }

    /**
     * Dark query text and grey hint in the framework SearchView's text field.
     */
    public static void changeSearchViewTextColor(SearchView searchView) {
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id);
        if (textView != null) {
            textView.setTextColor(searchView.getContext().getResources().getColor(android.R.color.black));
            textView.setHintTextColor(searchView.getContext().getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * True when the maps of all the mall's floors are stored; false before the first status is
     * stored.
     */
    public static boolean validateTotalMapStatus(Status status) {
        if (status == null) return false;
        for (int floor = 1; floor <= AppmallService.FLOORS; floor++) {
            if (!status.isLoaded(Status.TAG.valueOf("FLOOR" + floor))) return false;
        }
        return true;
    }

    /**
     * The word "балл" in the form that goes with the number: 1 балл, 2 балла, 5 баллов, 21 балл.
     */
    public static String getBalls(Context context, int number) {
        int n = Math.abs(number) % 100;
        if (n / 10 != 1) {
            if (n % 10 == 1) return "балл";
            if (n % 10 >= 2 && n % 10 <= 4) return "балла";
        }
        return "баллов";
    }
}
