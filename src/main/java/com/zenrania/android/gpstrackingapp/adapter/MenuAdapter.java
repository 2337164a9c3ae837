/*
 * Supplies the rows of a map menu list. The constructor fixes which MenuItem2 entries appear,
 * based on the online flag and the device type. getView inflates or recycles a row and fills its
 * icon and label from the chosen entry's resource ids. The list is built once, so a change in
 * connectivity needs a new adapter.
 */
package com.zenrania.android.gpstrackingapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrania.android.gpstrackingapp.R;
import com.zenrania.android.gpstrackingapp.menu.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private final List<MenuItem2> items;
    private final Context context;
    private final int deviceType;

    public MenuAdapter(Context context, int deviceType, boolean isOnline) {
        this.context = context;
        this.deviceType = deviceType;
        // buildItems reads the deviceType field, so deviceType must be assigned before this call.
        items = buildItems(isOnline);
    }

    /**
     * The order here is the on-screen order. Offline gives 4 rows (TRAFFIC, SATELLITE, PLAY,
     * MAP_ROUTE). Online adds the two lock rows for 6, and online with deviceType 18 adds two more
     * for 8. MAP_ROUTE is always last.
     */
    private List<MenuItem2> buildItems(boolean isOnline) {
        List<MenuItem2> items = new ArrayList<>();
        items.add(MenuItem2.TRAFFIC);
        items.add(MenuItem2.SATELLITE);
        items.add(MenuItem2.PLAY);
        if (isOnline) {
            items.add(MenuItem2.LOCK1);
            items.add(MenuItem2.LOCK2);
            if (deviceType == 18) {
                items.add(MenuItem2.POSITION_INTERVAL);
                items.add(MenuItem2.BATERY_STATUS);
            }
        }
        items.add(MenuItem2.MAP_ROUTE);
        return items;
    }

    public MenuItem2 getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.MIN_VALUE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are cached in a ViewHolder on the tag. Recycled rows then skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.include_map_menu, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        MenuItem2 menuItem = getMenuItem(position);
        viewHolder.icon.setImageResource(menuItem.getIconRes());
        viewHolder.label.setText(menuItem.getLabelRes());
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView label;

        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.item_ico);
            label = (TextView) view.findViewById(R.id.item_name);
        }
    }

}
