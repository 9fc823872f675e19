/*
 * Turns a list of grid item records into cells, each showing an icon, a temperature text, a
 * coloured block and a time label. getView reuses recycled cells through a tag-stored holder, so
 * layout lookups happen only once per inflated view. It then restyles every field from the item at
 * that position. The status code picks the icon and temperature colour, and the current-cell flag
 * picks the block and time colours.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring;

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

public class TemperatureMonitoringGridViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor overwrites this initial list with the caller's list reference rather than a
     * copy. Edits the caller makes to that list appear after the adapter is told its data changed.
     */
    private List<TemperatureMonitoringGridItemData> items = new ArrayList<TemperatureMonitoringGridItemData>();

    public TemperatureMonitoringGridViewAdapter(Context context, List<TemperatureMonitoringGridItemData> items) {
        this.context = context;
        this.items = items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Uses the position itself as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means there is no recycled cell, so this branch inflates one and
        // caches its child views in a holder on the tag. A non-null view already carries that
        // holder from an earlier call.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.temperature_monitoring_gridview_item_layout, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.temptv = convertView.findViewById(R.id.temptv);
            holder.lump = convertView.findViewById(R.id.lump);
            holder.timetv = convertView.findViewById(R.id.timetv);

            convertView.setTag(holder);

        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        TemperatureMonitoringGridItemData item = items.get(position);

        // Codes 1, 2 and 3 pick the low, normal and high icon and colour, and 0 picks the default
        // pair. Any other code matches no case, so a recycled cell keeps the icon, text and colour
        // of whatever item it last showed.
        switch (item.tempStatus) {
            case 1:
                holder.icon.setImageResource(R.drawable.temperature_monitoring_low_temp);
                // An exact temperature of -999 is shown as a dash. Any other value is printed with
                // String.valueOf, so 36.5 appears as "36.5".
                if (item.temp == -999) {
                    holder.temptv.setText("-");
                }else {
                    holder.temptv.setText(String.valueOf(item.temp));
                }
                holder.temptv.setTextColor(context.getResources().getColor(R.color.lowTempColor));
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.temperature_monitoring_normal_temp);
                if (item.temp == -999) {
                    holder.temptv.setText("-");
                }else {
                    holder.temptv.setText(String.valueOf(item.temp));
                }
                holder.temptv.setTextColor(context.getResources().getColor(R.color.normalTempColor));
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.temperature_monitoring_high_temp);
                if (item.temp == -999) {
                    holder.temptv.setText("-");
                }else {
                    holder.temptv.setText(String.valueOf(item.temp));
                }
                holder.temptv.setTextColor(context.getResources().getColor(R.color.highTempColor));
                break;
            case 0:
                holder.icon.setImageResource(R.drawable.temperature_monitoring_default);
                if (item.temp == -999) {
                    holder.temptv.setText("-");
                }else {
                    holder.temptv.setText(String.valueOf(item.temp));
                }
                holder.temptv.setTextColor(context.getResources().getColor(R.color.tempDefaultColor));
                break;
        }

        // Both branches set the time text. Only the colours differ: cyan-green for the current
        // cell, the unselected colours otherwise.
        if (item.isCurr) {
            holder.lump.setBackgroundColor(context.getResources().getColor(R.color.cyanGreenColor));
            holder.timetv.setText(item.time);
            holder.timetv.setTextColor(context.getResources().getColor(R.color.cyanGreenColor));
        }else {
            holder.lump.setBackgroundColor(context.getResources().getColor(R.color.unselectedLumpColor));
            holder.timetv.setText(item.time);
            holder.timetv.setTextColor(context.getResources().getColor(R.color.unselectedTimeColor));
        }

        return convertView;
    }

    /**
     * Caches the four child views found at inflation so later getView calls skip findViewById.
     */
    public class ViewHolder{
        ImageView icon;
        TextView temptv;
        View lump;
        TextView timetv;
    }
}
