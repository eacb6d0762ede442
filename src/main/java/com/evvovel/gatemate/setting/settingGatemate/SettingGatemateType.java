/*
 * Door type screen. The first radio button is preselected, and next saves the checked button's tag
 * string as the gate's door type, stores the gate under its uid, persists the gates and closes the
 * screen.
 */
package com.evvovel.gatemate.setting.settingGatemate;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

public class SettingGatemateType extends SettingGatemateBase
{
	RadioGroup typeGroup;
	AppCompatButton nextButton;
	AppCompatButton errorButton;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Cleared before super.onCreate because this screen sets its layout afterwards, so the
		// base class skips drawing the preview.
		restoreState = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_gatemate_type);
		typeGroup = findViewById(R.id.radioGroup);
		typeGroup.check(R.id.radioButton);

		nextButton = findViewById(R.id.next_button);
		errorButton = findViewById(R.id.next_button_error);
		errorButton.setVisibility(View.INVISIBLE);

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// A checked button is always found here, since one is checked at start and tapping
				// a checked radio button does not uncheck it.
				RadioButton checkedRadioButton = findViewById(typeGroup.getCheckedRadioButtonId());
				gatemate.setDoorType(checkedRadioButton.getTag().toString());

				Gate.gates.put(gatemate.getUid(), gatemate);
				Gate.saveGates(getApplicationContext());
				restoreState = true;
				finish();
			}
		});

	}

}
