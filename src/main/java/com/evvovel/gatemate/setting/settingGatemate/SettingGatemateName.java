/*
 * Rename screen. The current name is shown only as a hint in an empty name field that can be
 * edited. Tapping next with empty text shows a toast and swaps in an error button that shakes,
 * then swaps back when the animation ends. Otherwise the typed text becomes the gate's name, which
 * is stored under the gate's uid and persisted before the screen closes.
 */
package com.evvovel.gatemate.setting.settingGatemate;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

public class SettingGatemateName extends SettingGatemateBase
{
	AppCompatButton errorButton;
	AppCompatButton nextButton;
	boolean shaking = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		setContentView(R.layout.setting_gatemate_name);
		super.onCreate(savedInstanceState);

		// Redraws through showNameHint, which sizes the field by the hint length and clears the
		// text the user will type into.
		updateName(name);
		nameView.setEnabled(true);

		errorButton = findViewById(R.id.next_button_error);
		nextButton = findViewById(R.id.next_button);

		errorButton.setVisibility(View.INVISIBLE);

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				if (nameView.getText().length() == 0)
				{
					Toast toast = Toast.makeText(SettingGatemateName.this, "name is empty", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0 /*xOffset*/, 40 /*yOffset*/);
					toast.show();

					errorButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
					Animation animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shaked_button);
					animShake.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart (Animation animation)
						{

						}

						@Override
						public void onAnimationEnd (Animation animation)
						{
							// Brings back the normal next button so the user can retry after
							// typing a name.
							errorButton.clearAnimation();
							errorButton.setVisibility(View.INVISIBLE);
							errorButton.setEnabled(false);
							nextButton.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat (Animation animation)
						{

						}
					});
					findViewById(R.id.next_button_error).startAnimation(animShake);
				}
				else
				{
					gatemate.setName(nameView.getText().toString());

					Gate.gates.put(gatemate.getUid(), gatemate);
					Gate.saveGates(getApplicationContext());
					finish();
				}
			}
		});
	}
}
