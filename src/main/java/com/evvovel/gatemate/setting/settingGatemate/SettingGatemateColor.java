/*
 * Color picker screen. Ten circle views each carry a color int as their tag. Tapping one sets the
 * color field, recolors the preview through updateColor and enlarges the tapped circle. The save
 * button stays hidden until the first tap; saving writes the color into the gate, stores it in
 * Gate.gates under its uid, persists the gates and closes the screen.
 */
package com.evvovel.gatemate.setting.settingGatemate;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.ImageView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

public class SettingGatemateColor extends SettingGatemateBase
{
	AppCompatButton saveButton;

	View selectedView = null;

	private void setupColorCircles ()
	{
		ImageView[] circles = new ImageView[10];

		circles[0] = findViewById(R.id.green_circle);
		// Tags hold resolved color ints, which the click listener reads back with an int cast.
		circles[0].setTag(getResources().getColor(R.color.green));
		circles[1] = findViewById(R.id.yellow_circle);
		circles[1].setTag(getResources().getColor(R.color.yellow));
		circles[2] = findViewById(R.id.brown_circle);
		circles[2].setTag(getResources().getColor(R.color.brown));
		circles[3] = findViewById(R.id.light_blue_circle);
		circles[3].setTag(getResources().getColor(R.color.light_blue));
		circles[4] = findViewById(R.id.dark_blue_circle);
		circles[4].setTag(getResources().getColor(R.color.dark_blue));
		circles[5] = findViewById(R.id.purple_circle);
		circles[5].setTag(getResources().getColor(R.color.purple));
		circles[6] = findViewById(R.id.dark_purple_circle);
		circles[6].setTag(getResources().getColor(R.color.dark_purple));
		circles[7] = findViewById(R.id.azure_circle);
		circles[7].setTag(getResources().getColor(R.color.azure));
		circles[8] = findViewById(R.id.orange_circle);
		circles[8].setTag(getResources().getColor(R.color.orange));
		circles[9] = findViewById(R.id.candy_red_circle);
		circles[9].setTag(getResources().getColor(R.color.candy_red));

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				color = (int) v.getTag();
				showSaveButton();
				updateColor(color);
				// The previous pick is shrunk to the tapped view's current scale, normally 1,
				// before the tapped view grows to 1.1. Tapping the same circle twice copies 1.1
				// onto itself, so it stays enlarged.
				if(selectedView != null) {
					selectedView.setScaleX(v.getScaleX());
					selectedView.setScaleY(v.getScaleY());
				}
				v.setScaleX(1.1f);
				v.setScaleY(1.1f);
				selectedView = v;
			}
		};

		for (ImageView view : circles)
			view.setOnClickListener(listener);
	}

	private void showSaveButton ()
	{
		saveButton.setEnabled(true);
		saveButton.setVisibility(View.VISIBLE);
	}

	private void hideSaveButton ()
	{
		saveButton.setEnabled(false);
		saveButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// The layout is set before super.onCreate so the base class can find the preview views in
		// it.
		setContentView(R.layout.setting_gatemate_color);
		super.onCreate(savedInstanceState);

		setupColorCircles();

		saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view)
			{
				gatemate.setColor(color);

				Gate.gates.put(gatemate.getUid(), gatemate);
				Gate.saveGates(getApplicationContext());
				finish();
			}
		});

		// Hidden after the listener is attached, so nothing can be saved before a color is tapped.
		hideSaveButton();
	}
}
