/*
 * Search entry bar inflated from item_search_top; its whole area is one click target that opens
 * SearchActivity, and all three constructors go through init.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilerix.R;
import com.brilerix.ui.activities.SearchActivity;

public class Item_Search_Top extends RelativeLayout {

    public Item_Search_Top(Context context) {
        super(context);
        init();
    }

    public Item_Search_Top(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Item_Search_Top(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_search_top, this, true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's own context starts the activity, and the Intent carries no
                // extras.
                Intent intent = new Intent(view.getContext(), SearchActivity.class);
                view.getContext().startActivity(intent);
            }
        });
    }
}
