/*
 * Splits a flat application list into rows of at most three entries, each row paired with a title.
 * A new row starts when typeName differs from the previous entry or the current row already holds
 * three. Only the first row of each run of one type carries the type name; continuation rows carry
 * null. For example A,A,A,A,B gives [A,A,A] titled A, [A] untitled, and [B] titled B. A,B,A gives
 * two rows titled A, because only neighbouring entries are compared.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiApplicationInfo;
import com.brilerix.ui.holders.ApplicationMoreHolder;

import java.util.ArrayList;
import java.util.List;

public class ApplicationMoreFragAdapter extends RecyclerView.Adapter<ApplicationMoreHolder> {

    public static final int ISINFO = 1;
    private static final int ISTITLE = 2;

    private Context _context;
    private List<String> _titleList;
    private List<List<TiApplicationInfo>> _list;


    public ApplicationMoreFragAdapter(Context context) {
        _context = context;
        _list = new ArrayList<>();
        _titleList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setDataToAdapter(List<TiApplicationInfo> list) {
        _list.clear();
        _titleList.clear();
        // Starting from null makes the first entry always open a row, since equals(null) is false.
        String lastType = null;
        for (int i = 0; i < list.size(); i++) {
            TiApplicationInfo info = list.get(i);
            if (!info.typeName.equals(lastType)) {
                _titleList.add(info.typeName);
                lastType = info.typeName;
                _list.add(new ArrayList<TiApplicationInfo>());
            } else {
                if (_list.get(_list.size() - 1).size() >= 3) {
                    _titleList.add(null);
                    _list.add(new ArrayList<TiApplicationInfo>());
                }
            }
            // Both lists grow in step, so a position indexes a row and its title together.
            _list.get(_list.size() - 1).add(info);
        }
        notifyDataSetChanged();
    }

    @Override
    public ApplicationMoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .holder_application_more_frag, parent, false);
        return new ApplicationMoreHolder(view);
    }

    @Override
    public void onBindViewHolder(ApplicationMoreHolder holder, final int position) {
        // A null title marks a continuation row for the holder.
        holder.setData(_list.get(position), _titleList.get(position));
    }

    @Override
    public int getItemCount() {
        return _list.size();
    }
}
