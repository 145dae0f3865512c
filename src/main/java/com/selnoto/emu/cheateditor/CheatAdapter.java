package com.selnoto.emu.cheateditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnoto.emu.freends.ui.TypefaceUtil;
import com.selnoto.free.dsemulatorv6.R;

import java.util.List;

//Class that handles communication between the backend and the cheats listview
public class CheatAdapter extends BaseExpandableListAdapter {

    /**
     * Adapts the folder model to an ExpandableListView. The folder list is held by reference, so
     * click handlers can change Cheat and CheatFolder objects in place and then call
     * notifyDataSetChanged.
     */
    private LayoutInflater inflater;
    private List<CheatFolder> folders;
    private ExpandableListView listView;
    private Context context;

    public CheatAdapter(Context context, ExpandableListView listView, List<CheatFolder> foldersList) {
        inflater = LayoutInflater.from(context);
        folders = foldersList;
        this.listView = listView;
        this.context = context;
    }

    /**
     * Pushes each folder's expanded flag to the list view. The list must already use this adapter.
     */
    public void applyExpandState() {
        for (int i = 0; i < getGroupCount(); ++i) {
            if (folders.get(i).expanded) {
                listView.expandGroup(i);
            } else {
                listView.collapseGroup(i);
            }
        }
    }

    //This Class handles all UI's within the cheats listView
    private class ViewHolder {
        public TextView nameView;
        public TextView noteView;
        public ImageView iconView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return folders.get(groupPosition).cheats.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Get the data item for this position
        Cheat cheatData = folders.get(groupPosition).cheats.get(childPosition);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Views are reused through a ViewHolder kept in the tag. The typeface is set only on
        // inflate, and recycled views keep it.
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for  row
            convertView = inflater.inflate(R.layout.cheat_item, null);

            viewHolder = new ViewHolder();
            // 名称
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tw_cheatname);
            // 描述
            viewHolder.noteView = (TextView) convertView.findViewById(R.id.tw_cheatnote);
            // 字体
            viewHolder.nameView.setTypeface(TypefaceUtil.getTypeface(context));
            viewHolder.noteView.setTypeface(TypefaceUtil.getTypeface(context));
            // 图标
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_cheatenabled);

            // Cache the viewHolder object inside the fresh view
            convertView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data from the data object via the viewHolder object  into the template view.
        viewHolder.nameView.setText(cheatData.name);
        // Rebinds on every call, so a recycled row never shows the previous cheat's text or icon.
        viewHolder.noteView.setText(cheatData.note);

        // 图标
        int resId = cheatData.enabled ? R.drawable.cheat_1 : R.drawable.cheat_0;
        viewHolder.iconView.setBackgroundResource(resId);

        // Return the completed view
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return folders.get(groupPosition).cheats.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return folders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return folders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CheatFolder folderData = folders.get(groupPosition);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for  row
            convertView = inflater.inflate(R.layout.cheat_folder, null);

            viewHolder = new ViewHolder();
            // 名称
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tw_cheatfolder);
            // 描述
            viewHolder.noteView = (TextView) convertView.findViewById(R.id.tw_cheatfoldernote);
            // 字体
            viewHolder.nameView.setTypeface(TypefaceUtil.getTypeface(context));
            viewHolder.noteView.setTypeface(TypefaceUtil.getTypeface(context));
            // 图标
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_expandicon);

            convertView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data from the data object via the viewHolder object  into the template view.
        viewHolder.nameView.setText(folderData.name);
        // Cleared first so a recycled row never keeps an older note. Notes that are null or one
        // character long show blank, which covers the assorted folder whose note is null.
        viewHolder.noteView.setText("");
        if (folderData.note != null) {
            if (folderData.note.length() > 1) {
                viewHolder.noteView.setText(folderData.note);
            }
        }

        // 图标
        int resId;
        // The icon follows the model's expanded flag, not the isExpanded argument. onGroupClick
        // sets that flag before the list toggles.
        if (CheatActivity.tvMode) {
            resId = folderData.expanded ? R.drawable.ic_expand_less_white_18dp : R.drawable.ic_expand_more_white_18dp;
        } else {
            resId = folderData.expanded ? R.drawable.ic_expand_less_black_18dp : R.drawable.ic_expand_more_black_18dp;
        }
        viewHolder.iconView.setBackgroundResource(resId);

        // Return the completed view
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
