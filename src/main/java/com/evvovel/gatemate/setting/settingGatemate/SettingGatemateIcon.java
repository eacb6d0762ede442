/*
 * Icon picker screen. Eight icon views share one listener that parses each view's string tag as an
 * icon id and redraws the preview icon through updateIcon. It highlights the chosen view by
 * tinting it with the gate color and turns the others white. The next button appears after the
 * first tagged tap; it saves selectedIcon into the gate, stores the gate under its uid, persists
 * the gates and closes the screen.
 */
package com.evvovel.gatemate.setting.settingGatemate;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.ImageView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

public class SettingGatemateIcon extends SettingGatemateBase
{
	AppCompatButton nextButton;

	/**
	 * Indexed by icon id minus one, in the order setupIcons fills it; a tag of 3 selects
	 * iconViews[2], the company view.
	 */
	private View[] iconViews = new View[8];
	/**
	 * Stays 0 until an icon is tapped; the next button is hidden until then, so it cannot save
	 * that 0.
	 */
	private int selectedIcon;

	View.OnClickListener iconClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View view)
		{
			// Views without a tag are ignored, so only tagged icons change the selection or reveal
			// the next button.
			if(view.getTag() != null) {
				nextButton.setVisibility(View.VISIBLE);
				selectedIcon = Integer.parseInt((String) view.getTag());
				updateIcon(selectedIcon);
				for (int i = 0; i < 8; i++)
				{
					((ImageView) iconViews[i]).setColorFilter(Color.WHITE);
				}
				// Tags are 1-based icon ids
				((ImageView) iconViews[selectedIcon - 1]).setColorFilter(color);
			}
		}
	};

	private void setupIcons ()
	{
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view)
			{
				gatemate.setIconId(selectedIcon);

				Gate.gates.put(gatemate.getUid(), gatemate);
				Gate.saveGates(getApplicationContext());
				finish();
			}
		});

		ImageView iconView;

		iconView = findViewById(R.id.building1_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[0] = iconView;

		iconView = findViewById(R.id.building2_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[1] = iconView;

		iconView = findViewById(R.id.company_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[2] = iconView;

		iconView = findViewById(R.id.home_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[3] = iconView;

		iconView = findViewById(R.id.key_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[4] = iconView;

		iconView = findViewById(R.id.pool_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[5] = iconView;

		iconView = findViewById(R.id.store_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[6] = iconView;

		iconView = findViewById(R.id.villa_image);
		iconView.setOnClickListener(iconClickListener);
		iconViews[7] = iconView;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		setContentView(R.layout.setting_gatemate_icon);
		super.onCreate(savedInstanceState);

		nextButton = findViewById(R.id.next_button);
		nextButton.setVisibility(View.INVISIBLE);
		setupIcons();
	}
}
