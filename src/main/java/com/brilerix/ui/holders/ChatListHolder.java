/*
 * Wraps a chat-list row view without caching any child views, so binding code must look up its
 * views itself.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChatListHolder extends RecyclerView.ViewHolder {
    public ChatListHolder(View view) {
        super(view);
    }
}
