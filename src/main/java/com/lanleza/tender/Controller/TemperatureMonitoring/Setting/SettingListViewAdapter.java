/*
 * Binds settings rows to list item views for a ListView. The adapter keeps the caller's list
 * object, so its count and row contents follow whatever the owner puts there, and the owner must
 * call notifyDataSetChanged after each change. getView reuses recycled views and caches their
 * child views in a ViewHolder stored as the view's tag.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting;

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

public class SettingListViewAdapter extends BaseAdapter {

    private Context context;

    private List<SettingItemData> items = new ArrayList<SettingItemData>();

    public SettingListViewAdapter(Context context, List<SettingItemData> items) {
        super();

        this.context = context;
        // Keeps the caller's list by reference, without copying, so the caller's later changes are
        // what this adapter shows.
        this.items = items;
    }

    public class ViewHolder {
        TextView titletv;
        TextView subTitletv;
        ImageView imageV;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item if rows are reordered.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing parent with false applies the parent's layout parameters without attaching
            // the view; the ListView attaches it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.setting_listview_item_layout, parent, false);
            holder = new ViewHolder();
            holder.titletv = convertView.findViewById(R.id.titletv);
            holder.subTitletv = convertView.findViewById(R.id.subTitletv);
            holder.imageV = convertView.findViewById(R.id.imageV);

            convertView.setTag(holder);
        } else {
            // A recycled view already carries its ViewHolder, so the findViewById lookups are not
            // repeated.
            holder = (ViewHolder)convertView.getTag();
        }

        SettingItemData item = items.get(position);

        holder.titletv.setText(item.title);
        // All three fields are set on every bind, so a recycled view never keeps the text or icon
        // of an earlier row.
        holder.subTitletv.setText(item.subTitle);
        holder.imageV.setImageResource(item.resourceId);

        return convertView;
    }
}
