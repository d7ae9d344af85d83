/*
 * Backs an expandable list with five groups. Group and child rows inflate fixed layouts and bind
 * no data, all ids are 0 and hasStableIds is false. Each group's child count comes from
 * childArray, which is filled on first use with random values from 0 to 9. Those values are kept
 * for the adapter's lifetime, so repeated count queries agree with each other.
 */
package com.brilerix.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.brilerix.R;

import java.util.Random;

public class ChatFilesExpandableAdapter extends BaseExpandableListAdapter {

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        return 5;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.inflate_chat_files_group, parent, false);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.inflate_chat_files_child, parent, false);
        }
        return convertView;
    }

    private int[] childArray;

    /**
     * Filled only once, so every later call for the same group returns the same count.
     */
    private int getChildCount(int groupPosition) {
        if (childArray == null) {
            childArray = new int[5];
            Random random = new Random();
            for (int i = 0; i < 5; i++) {
                childArray[i] = random.nextInt(10);
            }
        }
        // groupPosition must be between 0 and 4, matching getGroupCount.
        return childArray[groupPosition];
    }
}
