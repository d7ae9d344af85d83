/*
 * Shows the search layout and runs its find-view, listener and load steps in that order from
 * onCreate; all three are currently empty.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;

import com.brilerix.R;

public class SearchActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
    }

    private void initListener() {
    }

    private void initLoad() {
    }
}
