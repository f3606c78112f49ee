// Stand-in for the LandscapeVideoCapture library's (com.jmolsmobile) PredefinedCaptureConfigurations.
package com.jmolsmobile.landscapevideocapture.configuration;

public class PredefinedCaptureConfigurations {

    public enum CaptureResolution {
        RES_480P
    }

    public enum CaptureQuality {
        MEDIUM
    }
}
