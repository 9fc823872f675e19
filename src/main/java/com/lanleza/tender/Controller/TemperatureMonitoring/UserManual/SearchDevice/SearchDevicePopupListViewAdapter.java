/*
 * Adapts a list of icon-and-title entries for a ListView and renders each position with one
 * inflated row layout. The list reference is shared with the caller, so the caller's changes
 * appear once the view is refreshed. Counts and items are read from that list on every call.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice;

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

/**
 * Backs the device search list, one row per SearchDevicePopupItemData; the list passed in is kept
 * as is, not copied.
 */
public class SearchDevicePopupListViewAdapter extends BaseAdapter {
    private Context context;
    private List<SearchDevicePopupItemData> items = new ArrayList<>();

    public SearchDevicePopupListViewAdapter(Context context, List<SearchDevicePopupItemData> items) {
        super();
        this.context = context;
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
        // Item ids are the positions, so they do not stay the same when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Its child views are cached
        // in a ViewHolder tag so that later reuse skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.search_device_popup_listview_item_layout, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.titletv = convertView.findViewById(R.id.titletv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SearchDevicePopupItemData data = items.get(position);
        // Both fields are set on every call because a recycled row still shows the previous item's
        // icon and title.
        holder.icon.setImageResource(data.resourceId);
        holder.titletv.setText(data.title);
        return convertView;
    }

    public class ViewHolder {
        ImageView icon;
        TextView titletv;
    }
}
