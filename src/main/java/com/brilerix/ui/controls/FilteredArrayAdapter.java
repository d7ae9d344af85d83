/*
 * Base ArrayAdapter whose filter always chooses from a fixed copy of the starting objects, so each
 * new constraint filters the full set again instead of the previous result. performFiltering runs
 * keepObject over that copy, and publishResults replaces the shown items with the result.
 * Subclasses only decide whether a single object is accepted.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * ArrayAdapter for completion lists whose filter keeps the objects that keepObject accepts for
 * the typed text. An empty text keeps every object.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> _originalObjects;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter _filter;

    public FilteredArrayAdapter(Context context, int resource, T[] objects) {
        this(context, resource, Arrays.asList(objects));
    }

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        // The adapter shows a copy; the originals stay intact for the next filtering.
        super(context, resource, new ArrayList<T>(objects));
        _originalObjects = new ArrayList<T>(objects);
    }

    /**
     * Whether obj is kept in the list for the typed text mask.
     */
    protected abstract boolean keepObject(T obj, String mask);

    @Override
    public Filter getFilter() {
        if (_filter == null) {
            _filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<T> kept = new ArrayList<T>();
                    // A null or empty constraint skips keepObject and returns a copy of all the
                    // original objects.
                    if (constraint != null && constraint.length() > 0) {
                        String mask = constraint.toString();
                        for (T object : _originalObjects) {
                            if (keepObject(object, mask)) {
                                kept.add(object);
                            }
                        }
                    } else {
                        kept.addAll(_originalObjects);
                    }
                    results.values = kept;
                    results.count = kept.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Notification is turned off so that clear and addAll do not each notify; a
                    // single notification follows once the list is complete.
                    setNotifyOnChange(false);
                    clear();
                    addAll((Collection<T>) results.values);
                    // An empty result invalidates instead of reporting a change. ArrayAdapter's
                    // notifyDataSetChanged switches notify-on-change back on by itself, so only
                    // the other branch needs setNotifyOnChange(true).
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        setNotifyOnChange(true);
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return _filter;
    }
}
