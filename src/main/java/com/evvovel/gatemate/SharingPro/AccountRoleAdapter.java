/*
 * Shows one list row per ContactInfo and can reorder the shared contact list by count, highest
 * first. getView inflates a fresh row for every position, picks the role icon from the contact's
 * role text and fills in the name, date, phone and optional photo. It also writes the row's found
 * child views back onto the ContactInfo and tags the row with that same object, so each contact's
 * view fields point at the row drawn for it most recently.
 */
package com.evvovel.gatemate.SharingPro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvovel.gatemate.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccountRoleAdapter extends BaseAdapter implements Comparator{
    Context context;
    LayoutInflater inflater;
    List<ContactInfo> items;

    public AccountRoleAdapter(Context context, List<ContactInfo> items){
        this.context  = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Descending order by count: with a.count 5 and b.count 2 it returns -1, so a comes before b.
     */
    public int compareByOrder(ContactInfo a, ContactInfo b){
        if (a.count < b.count)
            return 1;
        else if (a.count > b.count)
            return -1;
        else
            return 0;
    }

    /**
     * Sorts the same list object the adapter reads in getView, so rows follow the new order the
     * next time they are drawn.
     */
    public void sortItems(){
        Collections.sort(items, this::compareByOrder);
    }
    @Override
    public int compare(Object o, Object t1) {
        return compareByOrder((ContactInfo)o, (ContactInfo)t1);
    }

    @Override
    public int getCount() {
        return items.size();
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
        Log.d("gateLogNew", "view is:" + i);
        ContactInfo contactInfo = items.get(i);
        // A new row is inflated on every call and the recycled view passed in is ignored, so each
        // call builds fresh child views.
        view = inflater.inflate(R.layout.account_role_row, null);
        // Gets the ImageView from the layout
        contactInfo.roleIcon =  view.findViewById(R.id.img_role);
        // Gets the TextView from the layout file
        contactInfo.nameView = view.findViewById(R.id.txt_name);
        contactInfo.dateView = view.findViewById(R.id.txt_phone_number);
        contactInfo.phoneView = view.findViewById(R.id.txt_remain);
        contactInfo.photoView = view.findViewById(R.id.img_profile_1);
        view.setTag(contactInfo);
        Log.d("gateLogNew", "the view :" + i + " role is :" + contactInfo.role);

        // Role text is matched by substring, in this order: "guest" or "Guest" first, then
        // lowercase "member", and every other value gets the admin icon; a role such as
        // "shared_guest" therefore shows the guest icon, and a null role throws.
        if(contactInfo.role.contains("guest") || contactInfo.role.contains("Guest")){
            contactInfo.roleIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.geust_icon));
        }else if(contactInfo.role.contains("member")) {
            Log.d("gateLogNew", "the member is create:)");
            contactInfo.roleIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.memeber));
        }else {
            contactInfo.roleIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.admin_icon));
        }

        contactInfo.nameView.setText(contactInfo.name);
        contactInfo.dateView.setText(contactInfo.date);
        contactInfo.phoneView.setText(contactInfo.phone);

        // With no photo URI, the profile image keeps whatever the row layout supplies.
        if(contactInfo.photoUri != null)
            contactInfo.photoView.setImageURI(contactInfo.photoUri);
        return view;
    }
}
