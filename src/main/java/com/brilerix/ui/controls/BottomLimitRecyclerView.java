/*
 * A RecyclerView that sizes itself to its content up to a fixed limit, then scrolls. onMeasure
 * measures the first visible child and multiplies its height by the item count, so it assumes all
 * rows share that height. It needs an adapter and a LinearLayoutManager, and it falls back to
 * normal measuring when the list is empty or no child is laid out yet.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.brilerix.utils.Consts;

public class BottomLimitRecyclerView extends RecyclerView {

    // - Global variables
    // --------------------------------------------------------------------------
    // Height limit
    private int _heightLimit;

    // - Constructors
    // --------------------------------------------------------------------------
    public BottomLimitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _heightLimit = Consts.getDensity(context, 273);
    }

    // - Override
    // --------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (getAdapter().getItemCount() > 0) {
            View firstVisibleItem = getLayoutManager().findViewByPosition(
                    ((LinearLayoutManager) getLayoutManager())
                            .findFirstVisibleItemPosition());
            if (null != firstVisibleItem) {
                measureChild(firstVisibleItem, widthSpec, heightSpec);

                int height = firstVisibleItem.getMeasuredHeight() * getAdapter().getItemCount();
                // Caps the estimate: with 60px rows, 3 items give 180, while 10 items give 600 and
                // are cut to _heightLimit.
                height = height > _heightLimit ? _heightLimit : height;
                setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), height);
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
