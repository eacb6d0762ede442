/*
 * Asks the user to draw an unlock pattern, storing it on first use and checking it afterwards,
 * then returns to the screen named by the caller. onCreate reads the stored "Password" and the
 * "switch_pincode" flag from the "setting_of_man" preferences; an empty stored value selects
 * create mode, otherwise check mode. The listener's onComplete either saves the drawn pattern or
 * compares it with the stored one, then calls showErrorAndReset or showOkAndNavigate, both of
 * which act after 900 ms on a Handler. resolveTargetIntent maps the caller extra to the screen to
 * open.
 */
package com.evvovel.gatemate.checkPatternLock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.evvovel.gatemate.AddGateMateSenario.AddGateMateActivity;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.OpenTheDoor.GateMateActivity2;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.setting.SettingApp;
import com.evvovel.gatemate.setting.SettingGatemate;

import java.util.List;

public class  CreatePatternLock extends AppCompatActivity {
	TextView textView;
	SharedPreferences preferences;
	// true when a pattern is already stored and must be checked
	boolean checkMode = false;
	PatternLockView patternLockView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pattern_lock_creating);
		preferences = this.getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
		String savedPattern = preferences.getString("Password", "");
		boolean patternLockOn = preferences.getBoolean("switch_pincode", false);
		// When the lock is off, openMain starts MainActivity and finishes, but with no return here
		// onCreate still goes on to set up the views.
		if (!patternLockOn) {
			openMain();
		}
		textView = findViewById(R.id.textViewToShow);
		if (savedPattern.equals("")) {
			textView.setText("Create the Pattern for this App");
			checkMode = false;
		} else {
			textView.setText("check the Pattern for This App");
			checkMode = true;
		}
		patternLockView = findViewById(R.id.pattern_lock_view);
		patternLockView.addPatternLockListener(patternListener);
	}

	// picks the screen to return to, based on the caller passed in the intent
	Intent resolveTargetIntent(Intent defaultIntent) {
		String caller = getIntent().getStringExtra(LockingActivity.EXTRA_CALLER);
		// A null or unrecognised caller falls back to MainActivity. Names are matched against the
		// getSimpleName() values LockingActivity sends, so a renamed screen also lands on
		// MainActivity; the "GateMateActivity" name opens GateMateActivity2.
		Intent targetIntent = new Intent(this, MainActivity.class);
		Log.e("devlog", "KOJA:" + caller);
		if (caller != null) {
			if (caller.equals("MainActivity")) {
				targetIntent = new Intent(this, MainActivity.class);
			} else if (caller.equals("SettingGatemate")) {
				targetIntent = new Intent(this, SettingGatemate.class);
			} else if (caller.equals("SettingApp")) {
				Log.d("devlog", "currect");
				targetIntent = new Intent(this, SettingApp.class);
			} else if (caller.equals("AddGateMateActivity")) {
				targetIntent = new Intent(this, AddGateMateActivity.class);
			} else if (caller.equals("GateMateActivity")) {
				targetIntent = new Intent(this, GateMateActivity2.class);

			}
		}
		return targetIntent;
	}

	private com.andrognito.patternlockview.listener.PatternLockViewListener patternListener =
			new com.andrognito.patternlockview.listener.PatternLockViewListener() {
				@Override
				public void onStarted() {
					if (DebugFlags.getDebug())
						Log.d(getClass().getName(), "Pattern drawing started");
				}

				@Override
				public void onProgress(List<PatternLockView.Dot> pattern) {
					if (DebugFlags.getDebug())
						Log.d(getClass().getName(), "Pattern progress");
				}

				@Override
				public void onCleared() {
					if (DebugFlags.getDebug())
						Log.d(getClass().getName(), "Pattern has been cleared");
				}

				@Override
				public void onComplete(List<PatternLockView.Dot> pattern) {
					if (DebugFlags.getDebug())
						Log.d(getClass().getName(), "Pattern complete");
					// Create mode accepts any completed pattern and writes it with apply, which
					// saves in the background.
					if (!checkMode) {
						// first run: store the drawn pattern
						patternLockView.setCorrectStateColor(Color.GREEN);
						if (DebugFlags.getDebug())
							Log.d("devlog", "was not save and i saveing ");
						SharedPreferences sharedPreferences = CreatePatternLock.this.getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// The stored string comes from patternToString on this view, and check
						// mode encodes the drawn pattern the same way, so the two strings can only
						// match when both come from the same grid.
						editor.putString("Password", com.andrognito.patternlockview.utils.PatternLockUtils.patternToString(patternLockView, pattern));
						editor.apply();

					} else {

						// Read again from preferences rather than reusing the value from onCreate.
						String savedPattern = preferences.getString("Password", "");
						if (!savedPattern.equals(com.andrognito.patternlockview.utils.PatternLockUtils.patternToString(
								patternLockView, pattern))) {
							showErrorAndReset();
							return;
						} else {
							patternLockView.setCorrectStateColor(Color.GREEN);
						}
					}
					showOkAndNavigate();
				}
			};


	/**
	 * With CLEAR_TOP, if MainActivity is already in the task, the activities above it are closed
	 * instead of stacking a new copy.
	 */
	void openMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	void showErrorAndReset() {
		patternLockView.setCorrectStateColor(Color.RED);
		// Input stays off during the 900 ms red state, so a new drawing cannot start before the
		// old one is cleared.
		patternLockView.setInputEnabled(false);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				patternLockView.clearPattern();
				patternLockView.refreshDrawableState();
				patternLockView.setInputEnabled(true);
			}
		}, 900);

	}

	void showOkAndNavigate() {
		textView.setText("OK");

		// The 900 ms delay leaves "OK" on screen before leaving, and finish removes the lock
		// screen from the back stack.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent defaultIntent = new Intent(CreatePatternLock.this, MainActivity.class);
				Intent targetIntent = resolveTargetIntent(defaultIntent);

				targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(targetIntent);
				finish();
			}
		}, 900);

	}


}
