package com.brilerix.ui.controls;

import android.view.View;

/**
 * Told which tag of a FlowTagLayout was tapped; position is the tag's index in the adapter.
 */
public interface OnTagClickListener {
    void onItemClick(FlowTagLayout parent, View view, int position);
}
