/*
 * Holds a list of arbitrary items and turns each into a rounded gray TextView showing
 * String.valueOf of the item. clearAndAddAll swaps the whole list and notifies registered
 * observers, such as a FlowTagLayout, which then rebuilds its tags.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags for a FlowTagLayout: one rounded label per item, showing the item's text.
 */
public class TagAdapter<T> extends BaseAdapter {

    private final Context _context;
    private final List<T> _list = new ArrayList<>();

    public TagAdapter(Context context) {
        _context = context;
    }

    /**
     * Replaces every tag with the given items, in their order.
     */
    public void clearAndAddAll(List<T> list) {
        _list.clear();
        _list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public T getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item across a clearAndAddAll.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tagTv = (TextView) convertView;
        // A view is built and styled only when none is passed in for reuse; a reused view keeps
        // its styling and only gets new text.
        if (tagTv == null) {
            int h = Consts.getDensity(_context, 10);
            int v = Consts.getDensity(_context, 4);
            tagTv = new TextView(_context);
            tagTv.setPadding(h, v, h, v);
            tagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tagTv.setTextColor(ContextCompat.getColor(_context, R.color.text_color));
            GradientDrawable background = new GradientDrawable();
            background.setColor(ContextCompat.getColor(_context, R.color.gray_background));
            background.setCornerRadius(Consts.getDensity(_context, 12));
            tagTv.setBackground(background);
        }
        // String.valueOf turns a null item into the text "null" instead of throwing.
        tagTv.setText(String.valueOf(getItem(position)));
        return tagTv;
    }
}
