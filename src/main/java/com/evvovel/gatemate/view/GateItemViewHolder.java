/*
 * Looks up a gate row's views once and then fills them for whichever gate the row shows.
 */
package com.evvovel.gatemate.view;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.view.icons.IconMapper;

/**
 * The views of one gate row; kept as the row's tag so a click can reach them.
 */
public class GateItemViewHolder {
    public ImageView iconView;
    public TextView nameView;
    public ImageView characterView;
    public ImageView circleView;

    public GateItemViewHolder(View row) {
        iconView = row.findViewById(R.id.gate_icon);
        nameView = row.findViewById(R.id.gate_name);
        characterView = row.findViewById(R.id.gate_character);
        circleView = row.findViewById(R.id.gate_circle);
        // The adapter reads this tag to reuse the holder for recycled rows.
        row.setTag(this);
    }

    /**
     * Shows the gate's name and icon, with icon and circle tinted in the gate's colour.
     */
    public void bind(Gate gate) {
        nameView.setText(gate.getName());
        int icon = IconMapper.getIconResource(gate.getIconId());
        // A resource id of 0 clears the image, so a recycled row does not keep the previous gate's
        // icon.
        if (icon == 0) {
            iconView.setImageDrawable(null);
        } else {
            iconView.setImageResource(icon);
            iconView.setColorFilter(gate.getColor());
        }
        // The circle is tinted on every bind, with or without an icon.
        circleView.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
    }
}
