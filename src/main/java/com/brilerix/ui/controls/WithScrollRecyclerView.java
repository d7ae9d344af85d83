/*
 * A RecyclerView for use inside another scrolling container: it measures tall enough to lay out
 * all its items and, once its own layout manager is applied, does not scroll vertically itself.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class WithScrollRecyclerView extends RecyclerView {

    /**
     * This manager is applied only when the no-argument setLayoutManager below is called. The
     * field initialiser runs after the super constructor, so getContext is already available here.
     */
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false){
        @Override
        public boolean canScrollVertically() {
            return false;
        }
    };

    public WithScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthSpec,int heightSpec)
    {
        // Measure specs keep their mode in the top two bits, so the largest size they can carry is
        // Integer.MAX_VALUE shifted right by two. Using it with AT_MOST lets the list take the
        // full height of its content.
        super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST));
    }

    public void setLayoutManager() {
        this.setLayoutManager(linearLayoutManager);
    }

}
