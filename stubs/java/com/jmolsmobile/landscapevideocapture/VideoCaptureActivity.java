// Stand-in for the LandscapeVideoCapture library's (com.jmolsmobile) VideoCaptureActivity. There
// is no camera here, so it writes a small file in place of a recording.
package com.jmolsmobile.landscapevideocapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a few bytes to the file named in the output file name extra and returns RESULT_OK with
 * that name, as the real screen does once a video is recorded.
 */
public class VideoCaptureActivity extends Activity {

    public static final String EXTRA_CAPTURE_CONFIGURATION = "com.jmolsmobile.extracaptureconfiguration";
    public static final String EXTRA_OUTPUT_FILENAME = "com.jmolsmobile.extraoutputfilename";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileName = getIntent().getStringExtra(EXTRA_OUTPUT_FILENAME);
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write("stand-in video".getBytes("UTF-8"));
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_FILENAME, fileName));
        } catch (IOException e) {
            Log.e(VideoCaptureActivity.class.getName(), "can't write " + fileName, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
