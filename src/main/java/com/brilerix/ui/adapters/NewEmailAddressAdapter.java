/*
 * Supplies rows for a filtered list of mail addresses, each showing an optional display name above
 * the address, and decides which entries survive filtering. The FilteredArrayAdapter base calls
 * keepObject with the typed text for each entry, and getView then draws whichever entries remain,
 * reusing a recycled row when the list hands one in.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.models.TiMailAddress;
import com.brilerix.ui.controls.FilteredArrayAdapter;

import java.util.List;

public class NewEmailAddressAdapter extends FilteredArrayAdapter<TiMailAddress> {
    public NewEmailAddressAdapter(Context context, int resource, TiMailAddress[] objects) {
        super(context, resource, objects);
    }

    public NewEmailAddressAdapter(Context context, int resource, List<TiMailAddress> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row passed in as convertView is reused as is, and item_address_name is
        // inflated only when there is none.
        View rootView = convertView;
        if(rootView == null) {
            rootView = ((LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_address_name, parent, false);
        }
        TiMailAddress item = getItem(position);
        // A null or empty name hides the name view with GONE so the address takes its place;
        // visibility is set in both branches because a recycled row may still carry the previous
        // entry's state.
        if(item.mailName != null && !item.mailName.equals("")) {
            ((TextView)rootView.findViewById(R.id.name)).setText(item.mailName);
            rootView.findViewById(R.id.name).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.name).setVisibility(View.GONE);
        }
        ((TextView)rootView.findViewById(R.id.email)).setText(item.mailAddress);
        return rootView;
    }

    @Override
    protected boolean keepObject(TiMailAddress obj, String filter) {
        if(filter != null) filter = filter.toLowerCase();
        // Matching is a case-insensitive prefix test on the address alone, never the display name:
        // filter "Ab" keeps an address starting "abc" but drops one starting "xab".
        return obj.mailAddress.toLowerCase().startsWith(filter);
    }
}
