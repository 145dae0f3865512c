/*
 * Supplies the rows of the screen-layout picker, one per drawable in layoutIcons. Each row shows
 * the icon and its name from the set_gm_layouts array. The name of the layout EmulatorSettings
 * reports as current is bold, and a marker appears when that index has a saved layout config. Rows
 * are recycled through a tagged ViewHolder so the lookups happen once per inflated view.
 */
package com.selnoto.emu.freends.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

public class LayoutAdapter
    extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private String[] layoutNames;
    private boolean customMode;
    private int[] iconResIds=null;

    private static final int layoutIcons[] = { R.drawable.ic_layout_ls_11,
    									       R.drawable.ic_layout_ls_x1,
    									       R.drawable.ic_layout_p11,
    									       R.drawable.ic_layout_lsas,
    									       R.drawable.ic_layout_lsfs};

    /**
     * Read once in the constructor, so a layout change made while the adapter exists is not
     * reflected.
     */
    private int selectedIndex;

    public LayoutAdapter(Context context, boolean showCustomLayouts) {
        layoutInflater = LayoutInflater.from(context);
        customMode = showCustomLayouts;
        if(customMode) {
        	iconResIds = layoutIcons;
        	layoutNames = context.getResources().getStringArray(R.array.set_gm_layouts);
        }else{
        	iconResIds = layoutIcons;
        	layoutNames = context.getResources().getStringArray(R.array.set_gm_layouts);
        }

        // Names are dropped if their count differs from the icon count, so getView never indexes
        // past the array. Rows then show icons only.
        if(layoutNames != null && layoutNames.length != iconResIds.length)
        	layoutNames = null;

        selectedIndex = EmulatorSettings.getScreenLayout(context);
    }

    public int getCount() {
        // The icon array alone sets the row count, which is five.
        return iconResIds.length;
    }

    public Object getItem(int index) {
        return iconResIds[index];
    }

    public long getItemId(int index) {
        return index;
    }

    static class ViewHolder {
    	View iconView;
    	TextView nameView;
    	View customView;
    }

    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
        	int layoutId = customMode?R.layout.layout_view:R.layout.layout_view;
            convertView = layoutInflater.inflate(layoutId, null);

            holder = new ViewHolder();

            holder.iconView = convertView.findViewById(R.id.list_layout_icon);
            holder.nameView = (TextView)convertView.findViewById(R.id.list_layout_name);
            holder.customView = convertView.findViewById(R.id.list_layout_custom);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.iconView.setBackgroundResource(iconResIds[index]);
        if(layoutNames != null) {
        	holder.nameView.setText(layoutNames[index]);
        	// Both branches set the typeface because a recycled row may still be bold from another
        	// index.
        	if(index == selectedIndex)
        		holder.nameView.setTypeface(null, Typeface.BOLD);
        	else
        		holder.nameView.setTypeface(null, Typeface.NORMAL);
        }

        // Recomputed for every bind, so the marker follows the current saved configs.
        boolean showCustomView = EmulatorSettings.hasLayoutConfig(index, true);

        holder.customView.setVisibility(showCustomView?View.VISIBLE:View.INVISIBLE);

        return convertView;
    }
}
