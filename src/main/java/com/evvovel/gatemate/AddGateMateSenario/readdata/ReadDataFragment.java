/*
 * Runs the step that reads keys over Bluetooth. A single button first starts the scan and, once
 * keys are ready, hands them to the controller. Each attempt goes through connectDevice, which
 * builds a ProDeviceConnector and reacts to its status, key result and keys-ready values. The show
 * methods switch the button, step image and text between the start, scanning, error and done
 * states. needsScan decides what the button does, and it turns false only when keys arrive.
 */
package com.evvovel.gatemate.AddGateMateSenario.readdata;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvovel.gatemate.AddGateMateSenario.BaseAddGateFragment;
import com.evvovel.gatemate.R;

import java.util.List;

public class ReadDataFragment extends BaseAddGateFragment {


    private Button nextButton;
    /**
     * True until keys have been read; while it is true, the button starts a new scan.
     */
    private boolean needsScan = true;
    /**
     * Set from the status text: true right after "Device Connect", false for any other status.
     */
    boolean deviceConnected= false ;
    private TextView scanningText;
    private ImageView stepImage;
    List<byte[]> keys;
    /**
     * Kept so the next attempt can close the old connection and detach its observers before
     * starting over.
     */
    private ProDeviceConnector lastConnector;

    /**
     * Each call builds a new connector and new observers tied to this fragment's lifecycle, after
     * the previous attempt's connection is closed and its observers removed. The flow runs Pro
     * connect, then GateMate connect, then key check, then block read, then keysReady.
     */
    private void connectDevice() {

        Toast.makeText(getContext(),"Please Go near the Device",Toast.LENGTH_SHORT).show();
        if (lastConnector != null) {
            lastConnector.disconnect();
            lastConnector.getStatus().removeObservers(this);
            lastConnector.getKeyResult().removeObservers(this);
            lastConnector.getKeysReady().removeObservers(this);
        }
        ProDeviceConnector proDeviceConnector = new ProDeviceConnector(getContext());
        lastConnector = proDeviceConnector;
        proDeviceConnector.setupDevice(controller.getProDevice());
        // The observers use this fragment as their lifecycle owner, so they receive values only
        // while it is started.
        proDeviceConnector.getStatus().observe(this, text -> {
            if (text.equals("Device Connect")) {
                deviceConnected = true;
                Log.d("tomasNew", "i am connected:)");
                // Once connected, the state is set to 3 and the PIN is written, and then the same
                // connector connects to the GateMate device.
                proDeviceConnector.setState(3);
                // The code typed at step 1 is the key the gate's challenge is answered with.
                proDeviceConnector.writeKey(controller.getPin());
                proDeviceConnector.setupDevice(controller.getGateMateDevice());
            }else{
                deviceConnected=false;
            }
        });
        // A good key result asks for all keys. "key is wrong" and any "error " value both show the
        // error state, which leaves needsScan true, so the button retries the scan.
        proDeviceConnector.getKeyResult().observe(this, keyResult -> {

            if (keyResult.equals("key is ok")) {
                Log.d("tomasNew", "i am start to get all key");
                proDeviceConnector.requestAllKeys();


            } else if (keyResult.equals("key is wrong")) {
                showKeyError();
                Toast.makeText(getActivity(),"the key is wrong!!!",Toast.LENGTH_SHORT).show();
                if(deviceConnected==true){

                }
            } else {
                showKeyError();
                Toast.makeText(getActivity(),"connection error\n please try again",Toast.LENGTH_SHORT).show();
            }
        });
        proDeviceConnector.getKeysReady().observe(this, keysReady -> {
            // Only true counts; the false posted by setupDevice at the start of each attempt is
            // ignored.
            if (keysReady) {
                // keys is copied before needsScan turns false, so the next tap can hand it over.
                keys = proDeviceConnector.keys;
                needsScan = false;
                showKeysReady();

            }
        });
    }

    /**
     * Done state: a green Next button and the complete text.
     */
    private void showKeysReady() {
        stepImage.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
        nextButton.setText(getResources().getString(R.string.next));
        scanningText.setText(getResources().getString(R.string.complete));
        scanningText.setVisibility(View.VISIBLE);
        nextButton.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Hides and disables the button while an attempt runs, so it cannot be pressed again mid-scan.
     */
    private void showScanning() {
        stepImage.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(false);
        scanningText.setText(getResources().getString(R.string.scanning));
        scanningText.setVisibility(View.VISIBLE);
        nextButton.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Shows a Try again button; because needsScan is still true, pressing it runs connectDevice
     * again.
     */
    private void showKeyError() {
        stepImage.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.original_yellow), PorterDuff.Mode.MULTIPLY);
        nextButton.setText(getResources().getString(R.string.try_again));
        nextButton.setTypeface(null, Typeface.BOLD);
        scanningText.setVisibility(View.INVISIBLE);
    }

    /**
     * Initial state, shown once the views are bound.
     */
    private void showStartScan() {
        stepImage.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(Color.argb(250, 0, 208, 186), PorterDuff.Mode.MULTIPLY);
        nextButton.setText("Start Scan");
        nextButton.setTypeface(null, Typeface.BOLD);
        scanningText.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_read_data_of_pro, container, false);
        bindViews(rootView);

        return rootView;
    }

    /**
     * Looks up the views, sets the button's click handling and fonts, and ends in the start state.
     */
    void bindViews(View rootView) {

        nextButton = (AppCompatButton) rootView.findViewById(R.id.next_button);

        scanningText = (TextView) rootView.findViewById(R.id.scanning_text_view);
        stepImage = (ImageView) rootView.findViewById(R.id.step_image_view);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When keys are present, the list must hold at least four blocks. The first four
                // become the BLE, voice, text and email keys in that order, and a shorter list
                // makes get throw IndexOutOfBoundsException.
                if (needsScan) {
                    showScanning();
                    connectDevice();
                } else {
                    // Keys have been read from the device: hand them over in order
                    controller.setBleKey(keys.get(0));
                    controller.setVoiceKey(keys.get(1));
                    controller.setTextKey(keys.get(2));
                    controller.setEmailKey(keys.get(3));
                }
            }
        });

        Typeface robotoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-BOLD.TTF");
        Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT2.TTF");
        Typeface robotoThin = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-THIN.TTF");
        ((TextView) rootView.findViewById(R.id.textView2)).setTypeface(robotoLight);
        scanningText.setTypeface(robotoThin);
        nextButton.setTypeface(robotoBold);
        showStartScan();
    }
}
