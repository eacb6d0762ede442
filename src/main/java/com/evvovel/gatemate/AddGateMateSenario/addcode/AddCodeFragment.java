/*
 * Collects the 16-byte PIN for adding a gate, either from a scanned QR code or from 32 hex
 * characters typed by hand, and passes it on through controller.setPin when Next is pressed. The
 * QR reader, the camera permission requests and the manual text field all feed parsePin, which
 * fills pinBytes and decides whether Next may be enabled. manualMode records which input is shown,
 * and the manual button flips between the two. The camera is started on resume and when QR input
 * is chosen, and stopped on pause and when manual input is chosen.
 */
package com.evvovel.gatemate.AddGateMateSenario.addcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.vision.CameraSource;
import com.evvovel.gatemate.AddGateMateSenario.AddGateMateActivity;
import com.evvovel.gatemate.AddGateMateSenario.BaseAddGateFragment;
import com.evvovel.gatemate.AddGateMateSenario.PermissionRequester;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.config.DebugFlags;

public class AddCodeFragment extends BaseAddGateFragment implements QRCodeReaderView.OnQRCodeReadListener, PermissionRequester {

    private Button manualButton;
    private AppCompatButton nextButton;
    private ImageView qrImage;
    private ImageView manualCodeImage;
    private TextView tipText;
    private View rootView;
    private EditText manualCodeInput;
    private ImageView circle1;
    private ImageView circle2;
    private ImageView circle3;
    private ImageView circle4;
    private ImageView stepImage;

    /**
     * True while the text field is the active input; the manual button reads it to decide which
     * way to switch.
     */
    private boolean manualMode = false;
    private QRCodeReaderView qrReader;
    /**
     * The last PIN that parsed successfully. A failed parse leaves it unchanged, and the Next
     * button sends it as it stands.
     */
    private byte[] pinBytes;
    private boolean scanned;



    private Handler handler = new Handler();
    private CameraSource cameraSource;
    boolean cameraGranted = false;


    /**
     * Asks for the camera permission only when it is not held yet, using request code 6413, the
     * code onRequestPermissionsResult checks. When the system says a rationale is due, the request
     * waits until the user taps OK on an indefinite snackbar anchored to the Next button.
     */
    private void requestCameraPermission() {
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted.
            if (DebugFlags.getDebug()) Log.w("Barcode", "Camera permission is not granted. Requesting permission");
            String[] permissions = new String[]{android.Manifest.permission.CAMERA};
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                Snackbar.make(nextButton, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(getActivity(), permissions, 6413);
                            }
                        })
                        .show();
                if (DebugFlags.getDebug()) Log.d("add GateMate", "comming to show request snack bar");
            } else {

                // Camera permission has not been granted yet. Request it directly.
                Log.d("tomas", "darkhast permission");
                ActivityCompat.requestPermissions(getActivity(), permissions, 6413);
            }
        }
    }

    /**
     * Hides the placeholder circles and the QR image so the live reader view takes their place.
     */
    private void showQrReader() {
        circle1.setVisibility(View.GONE);
        circle2.setVisibility(View.GONE);
        circle3.setVisibility(View.GONE);
        circle4.setVisibility(View.GONE);
        qrImage.setVisibility(View.GONE);

        qrReader.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes showQrReader: the circles come back, the QR image keeps its space but is invisible,
     * the reader view is removed from the layout and the scanned flag is cleared.
     */
    private void resetScanView() {
        circle1.setVisibility(View.VISIBLE);
        circle2.setVisibility(View.VISIBLE);
        circle3.setVisibility(View.VISIBLE);
        circle4.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.INVISIBLE);

        qrReader.setVisibility(View.GONE);

        scanned = false;
    }

    /**
     * Switches the screen to typing the code; Next stays disabled until the text watcher sees a
     * valid code.
     */
    private void showManualMode() {
        manualMode = true;
        qrImage.setVisibility(View.GONE);
        manualCodeImage.setVisibility(View.VISIBLE);
        manualCodeInput.setVisibility(View.VISIBLE);
        manualButton.setText(getResources().getString(R.string.qr));
        tipText.setText(getResources().getString(R.string.add_gate_mate_manual_code_tip));
        disableNextButton();
        manualCodeInput.requestFocus();
    }

    /**
     * Switches back to QR input and clears the text field, which also runs the text watcher; Next
     * stays disabled until a scan succeeds.
     */
    private void showQrMode() {
        manualMode = false;
        qrImage.setVisibility(View.VISIBLE);
        manualCodeImage.setVisibility(View.GONE);
        manualCodeInput.setVisibility(View.GONE);
        manualCodeInput.setText("");
        manualButton.setText(getResources().getString(R.string.enter_the_code_manually));
        tipText.setText(getResources().getString(R.string.add_gate_mate_code_tip));
        disableNextButton();
    }

    /**
     * Next and the step image share one spot, so exactly one of them is visible at a time.
     */
    private void enableNextButton() {
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        stepImage.setVisibility(View.INVISIBLE);
    }

    private void disableNextButton() {
        nextButton.setEnabled(false);
        nextButton.setVisibility(View.INVISIBLE);
        stepImage.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null on success and an error message otherwise. The input must be 32 characters, and
     * each pair of hex digits becomes one byte, so "0AFF..." gives pin[0] = 10 and pin[1] = (byte)
     * 255 = -1. pinBytes is replaced only after all 16 pairs parse, so a bad string leaves the
     * previous PIN in place.
     */
    private String parsePin(String stringPin) {
        if (stringPin.length() != 32) {
            return "Pin is invalid";
        } else {
            byte[] pin = new byte[16];
            try {
                for (int i = 0; i < pin.length; i++) {
                    int strIndex = i * 2;
                    String subStr = stringPin.substring(strIndex, strIndex + 2);
                    // A pair that is not hex makes parseInt throw NumberFormatException, which the
                    // catch below turns into the error message.
                    pin[i] = (byte) Integer.parseInt(subStr, 16);
                }

            } catch (Exception ex) {
                if (DebugFlags.getDebug()) Log.w("AddGate", "Invalid pin", ex);
                return "Pin is invalid";
            }
            pinBytes = pin;
        }
        return null;
    }

    @Override
    protected void onPageSelected() {
    }

    @Override
    public void onResume() {
        super.onResume();
       // Paired with stopCamera in onPause, so the camera runs only while this fragment is
       // resumed.
       qrReader.startCamera();
    }

    /**
     * Registers this fragment with the activity as its permission requester, so the activity can
     * later call requestPermission. It then inflates the layout, wires the QR reader, the buttons
     * and the text watcher, and starts with Next disabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AddGateMateActivity) getActivity()).permissionRequester = this;
        rootView = inflater.inflate(R.layout.fragment_add_code_v2, container, false);

        qrReader = (QRCodeReaderView) rootView.findViewById(R.id.qrdecoderview);
        // Decoded results come back through onQRCodeRead.
        qrReader.setOnQRCodeReadListener(this);

        // Use this function to enable/disable decoding
        qrReader.setQRDecodingEnabled(true);

        // Use this function to change the autofocus interval
        qrReader.setAutofocusInterval(2000L);

        // Use this function to enable/disable Torch
        qrReader.setTorchEnabled(true);

        // The back camera is selected after the front one, so the back camera is the last choice
        // made.
        qrReader.setFrontCamera();
        qrReader.setBackCamera();

        manualButton = rootView.findViewById(R.id.manual_code_button);
        nextButton = rootView.findViewById(R.id.next_button);

        circle1 = (ImageView) rootView.findViewById(R.id.circle1);
        circle2 = (ImageView) rootView.findViewById(R.id.circle2);
        circle3 = (ImageView) rootView.findViewById(R.id.circle3);
        circle4 = (ImageView) rootView.findViewById(R.id.circle4);
        qrImage = (ImageView) rootView.findViewById(R.id.qr);

        manualCodeImage = (ImageView) rootView.findViewById(R.id.manual_code_image);
        manualCodeInput = (EditText) rootView.findViewById(R.id.manual_code_edit_text);
        tipText = (TextView) rootView.findViewById(R.id.text_tip);

        stepImage = (ImageView) rootView.findViewById(R.id.step_image_view);

        disableNextButton();

        // Tapping the QR image switches to live scanning when the camera may be used. Otherwise it
        // only asks for the permission and leaves the screen as it is.
        qrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    showQrMode();
                    showQrReader();
                    qrReader.startCamera();
                    Log.d("tomasNew", "Change input to camera...");
                } else {
                    requestCameraPermission();
                }
            }
        });


        // Sends whatever pinBytes holds; the button is enabled only after parsePin has succeeded.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setPin(pinBytes);
            }
        });

        // Toggles between the two inputs. Going to manual input also hides the reader and stops
        // the camera. Going back to QR needs the camera permission, just as the QR image tap does.
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manualMode) {
                    if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        showQrMode();
                        showQrReader();

                        qrReader.startCamera();
                        Log.d("tomasNew", "Change input to camera...");
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    showManualMode();
                    resetScanView();
                    qrReader.stopCamera();
                }
            }
        });

        manualCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled only while exactly 32 valid hex characters are present; any
                // other text disables it, so an earlier PIN is never submitted for it.
                disableNextButton();
                if (s != null && s.length() == 32) {
                    if (parsePin(s.toString()) == null) {
                        enableNextButton();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT2.TTF");
        Typeface robotoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-BOLD.TTF");
        manualButton.setTypeface(robotoLight);
        tipText.setTypeface(robotoLight);
        nextButton.setTypeface(robotoBold);
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the fragment leaves the foreground.
        qrReader.stopCamera();
    }

    /**
     * Called by the activity with a code. Only code 1 changes the screen: if the camera permission
     * is now held, it switches to live scanning. Codes 0 and 2 only log.
     */
    @Override
    public void requestPermission(int permissionCode) {

        if (permissionCode == 2) {
            Log.d("tomasNew", "aval kare dare request permistion mifreste");

        } else if (permissionCode == 0) {
            Log.d("tomas", "permistion of camera is  wrong ok:)");
        } else if (permissionCode == 1) {
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                showQrMode();
                showQrReader();
                qrReader.startCamera();
                Log.d("tomasNew", "Change input to camera...");
            }

        }
    }


    /**
     * Records the grant only when the result is for request 6413, the first result is granted and
     * cameraSource is set; after that, cameraGranted stays true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (DebugFlags.getDebug())
            Log.d("tomas", "requst permistion is recived:" + requestCode);


        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 6413 && cameraSource != null) {
            if (!cameraGranted) {
                Log.d("tomasNew", "the request is accept");

                cameraGranted = true;

            }
        }

    }

    /**
     * Runs for each decoded QR text. A text that parsePin accepts fills pinBytes. Then, on the UI
     * thread via runOnUiThread, it hides the reader, restores the idle scan view with the QR image
     * visible and enables Next. Any other text is only logged.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        Log.e("tomasNew", "the scan of qr code and result is:" + text);
        String errorMessage = parsePin(text);

        if (errorMessage == null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanned = false;
                    qrReader.setVisibility(View.GONE);
                    resetScanView();
                    qrImage.setVisibility(View.VISIBLE);
                    enableNextButton();

                }
            });

        } else {

            Log.d("tomasNew", "the mahsoli is not accept this:(");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cameraSource may be null, so it is released only when present.
        if (cameraSource != null) {
            cameraSource.release();
        }

    }

}
