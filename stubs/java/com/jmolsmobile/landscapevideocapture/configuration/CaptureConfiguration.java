// Stand-in for the LandscapeVideoCapture library's (com.jmolsmobile) CaptureConfiguration.
package com.jmolsmobile.landscapevideocapture.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations.CaptureQuality;
import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations.CaptureResolution;

/**
 * Recording settings handed to VideoCaptureActivity in an Intent.
 */
public class CaptureConfiguration implements Parcelable {

    private final CaptureResolution resolution;
    private final CaptureQuality quality;
    private final int maxDurationSecs;
    private final int maxFilesizeMb;
    private final boolean showTimer;

    public CaptureConfiguration(CaptureResolution resolution, CaptureQuality quality,
                                int maxDurationSecs, int maxFilesizeMb, boolean showTimer) {
        this.resolution = resolution;
        this.quality = quality;
        this.maxDurationSecs = maxDurationSecs;
        this.maxFilesizeMb = maxFilesizeMb;
        this.showTimer = showTimer;
    }

    private CaptureConfiguration(Parcel in) {
        this(CaptureResolution.valueOf(in.readString()), CaptureQuality.valueOf(in.readString()),
                in.readInt(), in.readInt(), in.readInt() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resolution.name());
        dest.writeString(quality.name());
        dest.writeInt(maxDurationSecs);
        dest.writeInt(maxFilesizeMb);
        dest.writeInt(showTimer ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CaptureConfiguration> CREATOR = new Creator<CaptureConfiguration>() {
        @Override
        public CaptureConfiguration createFromParcel(Parcel in) {
            return new CaptureConfiguration(in);
        }

        @Override
        public CaptureConfiguration[] newArray(int size) {
            return new CaptureConfiguration[size];
        }
    };
}
