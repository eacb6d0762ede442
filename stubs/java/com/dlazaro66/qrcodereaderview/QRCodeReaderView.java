// Stand-in for com.dlazaro66.qrcodereaderview.QRCodeReaderView (camera QR reader view, not served):
// a plain view with the members the app calls; it opens no camera and decodes nothing.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
    }

    public void setAutofocusInterval(long intervalMs) {
    }

    public void setTorchEnabled(boolean enabled) {
    }

    public void setFrontCamera() {
    }

    public void setBackCamera() {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
