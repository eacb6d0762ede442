/*
 * Renders each RoleItem in roles as an account_role_row view: a role icon picked from the role
 * text, the name, phone and remain text, and the profile picture cut to a circle. It reads the
 * same Vector it was given, so changes made by the owner appear after notifyDataSetChanged.
 */
package com.evvovel.gatemate.SharingPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovel.gatemate.R;

import java.util.Vector;

public class RoleAdapter extends BaseAdapter {
    Vector<RoleItem> roles;
    LayoutInflater inflater;

    Context context;

    public RoleAdapter(Context context, Vector<RoleItem> items) {
        this.context = context;
        this.roles = items;
        inflater = LayoutInflater.from(context);

    }

    // Clears every pixel outside the circle inscribed in the bitmap's width
    void makeCircular(Bitmap bitmap, ImageView profile) {
        // setPixel needs a mutable bitmap, so the mask is drawn on a copy made with isMutable
        // true.
        Bitmap masked = bitmap.copy(bitmap.getConfig(), true);


        masked.setHasAlpha(true);
        int sx = masked.getWidth() / 2;
        int sy = masked.getHeight() / 2;
        for (int x = 0; x < masked.getWidth(); x++) {
            for (int y = 0; y < masked.getHeight(); y++) {
                int x1 = x - sx;
                int y1 = y - sy;
                int r = sx;
                // The radius is half the width on both axes and points on the circle are cleared
                // too: in a 100x100 image centred at (50,50), (50,0) gives 0+2500 >= 2500 and goes
                // transparent, while (50,1) gives 2401 and stays.
                if (x1 * x1 + y1 * y1 >= r * r) {
                    masked.setPixel(x, y, Color.TRANSPARENT);
                }
            }
        }

        profile.setImageBitmap(masked);
    }

    @Override
    public int getCount() {
        return roles.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Log.d("devTagNew", "view is:" + i);
        RoleItem item = roles.get(i);

        // A fresh row is inflated on every call; the recycled view argument is not reused.
        View vi = inflater.inflate(R.layout.account_role_row, null);
        ImageView roleIcon = vi.findViewById(R.id.img_role);
        TextView nameView = vi.findViewById(R.id.txt_name);
        TextView phoneView = vi.findViewById(R.id.txt_phone_number);
        TextView dateView = vi.findViewById(R.id.txt_remain);
        ImageView profile = vi.findViewById(R.id.img_profile_1);

        // Matching is by substring, so prefixed roles such as "mode :shared_member" still match;
        // anything else, including shared_admin, gets the admin icon.
        if (item.role.contains("guest") || item.role.contains("Guest")) {
            roleIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.geust_icon));
        } else if (item.role.contains("shared_member")) {
            Log.d("devTagNew", "the member is create:)");
            roleIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.memeber));
        } else {
            roleIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.admin_icon));
        }
        nameView.setText(item.name);
        phoneView.setText(item.phone);
        dateView.setText(item.remain);
        if (item.photoUri != null) {
            profile.setImageURI(item.photoUri);
        }
        // The cast requires the ImageView's drawable, either the URI image or the layout default,
        // to be a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) profile.getDrawable();
        makeCircular(drawable.getBitmap(), profile);

        return vi;
    }
}
