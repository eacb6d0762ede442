/*
 * Backs a list view with gate rows, inflating each row once and rebinding recycled rows through
 * the GateItemViewHolder kept in their tag.
 */
package com.evvovel.gatemate.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

import java.util.List;

/**
 * One row per gate of the given list; the list is the adapter's own, callers refill it and call
 * notifyDataSetChanged.
 */
public class GateItemAdapter extends BaseAdapter {
    private final Context context;
    private final List<Gate> items;

    public GateItemAdapter(Context context, List<Gate> items) {
        this.context = context;
        this.items = items;
    }

    public List<Gate> getItems() {
        return items;
    }

    public Gate getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change when the list is reordered or refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GateItemViewHolder holder;
        // A new row builds its holder, which stores itself as the row's tag; a recycled row gets
        // the holder back from that tag instead of looking up its views again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gate_item_row, parent, false);
            holder = new GateItemViewHolder(convertView);
        } else {
            holder = (GateItemViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }
}
