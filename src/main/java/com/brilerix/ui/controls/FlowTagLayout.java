/*
 * Turns each adapter item into a child view and places the children in wrapping rows, with a 6 dp
 * gap both across and between rows. The data set observer registered in setAdapter reruns
 * reloadData on any change or invalidation. reloadData drops all children and asks the adapter for
 * fresh views, attaching click listeners that report the item position. onMeasure walks the
 * children to find the row breaks and size the group, and onLayout repeats the same walk to place
 * them, so a change to one wrap test needs the same change in the other.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.brilerix.utils.Consts;

/**
 * Lays out the adapter's tags in rows, left to right, starting a new row when a tag does not fit.
 * It rebuilds its tags whenever the adapter's data changes.
 */
public class FlowTagLayout extends ViewGroup {

    private final int _spacing;
    private ListAdapter _adapter;
    private OnTagClickListener _onTagClickListener;
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reloadData();
        }

        @Override
        public void onInvalidated() {
            reloadData();
        }
    };

    public FlowTagLayout(Context context) {
        this(context, null);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _spacing = Consts.getDensity(context, 6);
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so that its later changes no longer rebuild this layout.
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        reloadData();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        _onTagClickListener = listener;
    }

    private void reloadData() {
        removeAllViews();
        if (_adapter == null) {
            return;
        }
        for (int i = 0; i < _adapter.getCount(); i++) {
            // The index is copied into a final local so that each click listener reports its own
            // tag's position.
            final int position = i;
            // A null convertView makes the adapter build a new view for every tag, since all the
            // old children were just removed.
            View tag = _adapter.getView(i, null, this);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_onTagClickListener != null) {
                        _onTagClickListener.onItemClick(FlowTagLayout.this, v, position);
                    }
                }
            });
            addView(tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxRowWidth = widthSize - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0, rowHeight = 0, usedWidth = 0, usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A row breaks only when it already holds a tag, so a tag wider than the row still
            // gets a row to itself, and an UNSPECIFIED width keeps every tag in one row. With a
            // 300 px row and 12 px spacing, a row at 200 plus a 100 px tag gives 312, which is
            // over 300, so a new row starts.
            if (rowWidth > 0 && !unbounded && rowWidth + _spacing + w > maxRowWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                usedHeight += rowHeight + _spacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? _spacing : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row is never closed inside the loop, so its width and height are added here.
        usedWidth = Math.max(usedWidth, rowWidth) + getPaddingLeft() + getPaddingRight();
        usedHeight += rowHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize fits each wanted size to the parent's spec, for example capping it at an
        // AT_MOST limit.
        setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec), resolveSize(usedHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same break rule as onMeasure: x past the left padding means the row already holds a
            // tag.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + _spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + _spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
