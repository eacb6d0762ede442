// Stand-in for play-services-vision's com.google.android.gms.vision.CameraSource (not served):
// only the member the app calls.
package com.google.android.gms.vision;

public class CameraSource {

    public void release() {
    }
}
