package com.evvovel.gatemate.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evvovel.gatemate.MyApplication;
import com.evvovel.gatemate.checkPatternLock.CreatePatternLock;

/**
 * Base screen that asks for the pattern again after a background trip and switches beacon scanning
 * with foreground state.
 */
public class LockingActivity extends AppCompatActivity {
	private static boolean pinVerified = false;
	public static String EXTRA_CALLER = "classCallPattern";
	ProgressDialog progressDialog;
	boolean wentToBackground = false;

	// The door-service API; the system property "gatemate.apiUrl" points it at another server.
	public String apiUrl = System.getProperty("gatemate.apiUrl", "http://api.door-service.example/api");

	// One request queue for the whole app: each new queue starts dispatcher threads that never stop.
	private static RequestQueue requestQueue;

	protected RequestQueue requestQueue() {
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
		return requestQueue;
	}

	public void showProgress(Activity activity, String title, String message) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("devlog", "On restart");
		// Set only by onTrimMemory and cleared here, so each background trip triggers at most one
		// relock.
		if (wentToBackground) {
			//was in background
			wentToBackground = false;

			SharedPreferences settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
			Boolean patternLockOn = settings.getBoolean("switch_pincode", false);
			if (patternLockOn) {
				// ask for the pattern again before returning to this screen
				finish();
				Intent intent = new Intent(getApplicationContext(), CreatePatternLock.class);
				// CreatePatternLock reads this extra to choose where to go after a correct
				// pattern.
				intent.putExtra(LockingActivity.EXTRA_CALLER, getClass().getSimpleName());
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// back in the foreground: stop the background beacon scan
		((MyApplication) getApplication()).stopScanning();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Any trim level is treated as leaving the foreground.
		wentToBackground = true;
		Log.e("devlog", "mige dorost kar mikone");
		// leaving the foreground: start the background beacon scan
		((MyApplication) getApplication()).startScanning();
		Log.e("devlog", "mige dorost kar mikone");
	}

	/**
	 * Needs showProgress to have run first. The dialog then stays up one more second with the
	 * finished message.
	 */
	public void dismissProgress() {
		String title = "finished progress :)";
		progressDialog.setMessage(title);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		}, 1000);
	}
}
