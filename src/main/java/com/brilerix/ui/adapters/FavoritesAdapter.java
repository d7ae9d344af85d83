/*
 * Keeps the string list given to the constructor and reports its size as the item count, or zero
 * when none was given. Creating a holder returns null and binding does nothing, so no row content
 * comes from the list.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesHolder> {


    private ArrayList<String> _list;


    public FavoritesAdapter(ArrayList<String> list) {
        if (list != null) {
            _list = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // The null check covers a constructor call with null, which leaves _list unset.
        return _list == null ? 0 : _list.size();
    }

    @Override
    public void onBindViewHolder(FavoritesHolder holder, int position) {
    }

    @Override
    public FavoritesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    class FavoritesHolder extends RecyclerView.ViewHolder {

        public FavoritesHolder(View itemView) {
            super(itemView);
        }
    }
}
