package com.brilerix.models;

import android.text.SpannableStringBuilder;

/**
 * One row of the global search: a contact, group or chat message in _obj, with the texts and the
 * icon shown for it.
 */
public class TiSearchModel {
    public String _title;
    public SpannableStringBuilder _name;
    public SpannableStringBuilder _desc;
    public String _url;
    public int defaultResId;
    public long dateTime;
    public Object _obj;
}
