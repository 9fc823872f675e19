/*
 * Shows a list of ring tone entries in an Android list view, with one row for each
 * RingToneItemData. getView inflates the row layout only when no recycled row is offered. It
 * caches the title text and check image in a ViewHolder tagged on the row, then rebinds the text,
 * colour and check visibility from the item at that position.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanleza.tender.R;

import java.util.ArrayList;
import java.util.List;

public class RingToneListViewAdapter extends BaseAdapter {

    private Context context;

    private List<RingToneItemData> items = new ArrayList<>();

    public RingToneListViewAdapter(Context context, List<RingToneItemData> items) {
        super();//首先调用父类的构造函数
        this.context = context;
        // Keeps the caller's list object, not a copy, so later edits to that list change what
        // getCount and getView report.
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.ring_tone_listview_item_layout, parent, false);

            holder = new ViewHolder();

            holder.titletv = convertView.findViewById(R.id.titletv);
            holder.selectediv = convertView.findViewById(R.id.selectediv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RingToneItemData data = items.get(position);

        holder.titletv.setText(data.displayName);

        // Both branches set colour and visibility because a recycled row still carries the
        // previous item's state. INVISIBLE keeps the check image's space in the row.
        if (data.isSelected) {
            holder.titletv.setTextColor(context.getResources().getColor(R.color.cyanGreenColor));
            holder.selectediv.setVisibility(View.VISIBLE);
        } else {
            holder.titletv.setTextColor(context.getResources().getColor(R.color.textUnselectedColor));
            holder.selectediv.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public class ViewHolder {
        TextView titletv;
        ImageView selectediv;
    }
}
