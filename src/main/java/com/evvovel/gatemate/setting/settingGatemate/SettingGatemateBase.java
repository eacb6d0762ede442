/*
 * Shared base for the gate setting screens. It reads the gate's MAC from the launching intent's
 * "getMac" extra, looks the gate up in Gate.gates, copies its name, color and icon id into fields,
 * and finds the preview views. When restoreState is true, onCreate then draws the preview: the
 * sized name text, the tinted icon, and the character over a color-tinted circle. Subclasses call
 * the protected update methods to redraw one part of the preview after the user picks something.
 */
package com.evvovel.gatemate.setting.settingGatemate;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.content.res.AppCompatResources;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.view.icons.IconMapper;

public class SettingGatemateBase extends LockingActivity
{
	protected Gate gatemate;

	protected String name;

	protected int color;

	protected int icon;

	protected String mac;

	protected TextView nameView;

	protected ImageView iconView;

	protected ImageView circleView;

	protected ImageView characterView;

	protected Intent intent;

	/**
	 * Subclasses that set their layout only after super.onCreate clear this first, so onCreate
	 * skips the preview methods, which use the looked-up views.
	 */
	boolean restoreState = true;

	private void loadGatemate ()
	{
		intent = getIntent();
		mac = intent.getStringExtra("getMac");
		// The gate must already be in Gate.gates under this MAC, because its getters are called
		// right away.
		gatemate = Gate.gates.get(mac);
		name = gatemate.getName();
		color = gatemate.getColor();
		icon = gatemate.getIconId();
		nameView = findViewById(R.id.row);
		circleView = findViewById(R.id.circle_bg);
		iconView = findViewById(R.id.icon);
		characterView = findViewById(R.id.image_gatemate_character);
	}

	// Shrinks the name text depending on its length
	private void fitNameText ()
	{
		nameView.setText(name);
		// The length picks the size: up to 8 characters gets 32sp, 9 to 14 gets 20sp, and 15 to 20
		// gets 15sp, all on one line; anything above 20 gets 9sp on two lines. For example, a
		// 10-character name like "Front gate" gets 20sp.
		if (nameView.getText().length() <= 8)
		{
			nameView.setTextSize(32);
			nameView.setMaxLines(1);
		}
		else if (nameView.getText().length() <= 20)
		{
			if (nameView.getText().length() <= 14)
			{
				nameView.setTextSize(20);
				nameView.setMaxLines(1);
			}
			else
			{
				nameView.setTextSize(15);
				nameView.setWidth(13);
				nameView.setMaxLines(1);
				nameView.setY(3);
			}
		}
		else
		{
			nameView.setTextSize(9);
			nameView.setWidth(10);
			nameView.setMaxLines(2);
			nameView.getOffsetForPosition(300, 10);
		}

	}

	// Shows the name as hint and clears the text, then sizes the hint like fitNameText sizes a name
	private void showNameHint ()
	{
		nameView.setHint(name);
		// The text stays empty so the name shows only as a hint; the name screen treats empty text
		// as an error until the user types something.
		nameView.setText("");

		if(nameView.getHint().length() <= 8)
		{
			nameView.setTextSize(32);
			nameView.setMaxLines(1);
		}
		else if (nameView.getHint().length() <= 20)
		{
			if (nameView.getHint().length() <= 14)
			{
				nameView.setTextSize(20);
				nameView.setMaxLines(1);
			}
			else
			{
				nameView.setTextSize(15);
				nameView.setWidth(13);
				nameView.setMaxLines(1);
				nameView.setY(3);
			}
		}
		else
		{
			nameView.setTextSize(9);
			nameView.setWidth(10);
			nameView.setMaxLines(2);
			nameView.getOffsetForPosition(300, 10);
		}
	}

	private void applyIconDrawable ()
	{
		int id = IconMapper.getIconResource(icon);
		// An id of 0 means no drawable was mapped for this icon id, so the icon is cleared and no
		// tint is applied.
		if (id != 0)
		{
			Drawable iconDrawable;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				iconDrawable = characterView.getResources().getDrawable(id);
			} else {
				iconDrawable = AppCompatResources.getDrawable(characterView.getContext(), id);
			}


			iconView.setColorFilter(color);
			iconView.setImageDrawable(iconDrawable);
		}
		else
			iconView.setImageDrawable(null);
	}

	private void applyCharacterDrawable ()
	{
		Drawable characterDrawable;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			characterDrawable = characterView.getResources().getDrawable(R.drawable.gate_mate_char_without_circle);
		} else {
			characterDrawable = AppCompatResources.getDrawable(characterView.getContext(), R.drawable.gate_mate_char_without_circle);
		}

		// The circle keeps its own drawable and is multiplied by the gate color, while the
		// character is drawn untinted on top.
		circleView.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		characterView.setImageDrawable(characterDrawable);
	}

	protected void updateName (String name)
	{
		// Each update method looks its views up again, then sets the field and redraws only that
		// part of the preview.
		nameView = null;
		nameView = findViewById(R.id.row);
		this.name = name;
		showNameHint();
	}

	protected void updateIcon (int iconId)
	{
		iconView = null;
		iconView = findViewById(R.id.icon);
		icon = iconId;
		applyIconDrawable();
	}

	protected void updateColor (int color)
	{
		circleView = null;
		characterView = null;
		circleView = findViewById(R.id.circle_bg);
		characterView = findViewById(R.id.image_gatemate_character);
		this.color = color;
		applyCharacterDrawable();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		loadGatemate();
		if(restoreState) {
			fitNameText();
			applyIconDrawable();
			applyCharacterDrawable();
		}
	}
}
