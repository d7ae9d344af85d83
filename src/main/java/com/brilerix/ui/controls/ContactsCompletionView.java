/*
 * A token input for mail addresses built on TokenCompleteTextView. Each token is drawn as an
 * item_address view whose background shows whether the address passes a pattern check. Typed text
 * that becomes a token without a chosen object is turned into a TiMailAddress by defaultObject.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiMailAddress;

import java.util.regex.Pattern;

/**
 * Token completion text for mail addresses.
 */
public class ContactsCompletionView extends TokenCompleteTextView<TiMailAddress> {

    // - 构造函数
    // --------------------------------------------------------------------------
    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // - Override
    // --------------------------------------------------------------------------
    @Override
    protected View getViewForObject(TiMailAddress address) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent for layout params but not attached, since the view is only
        // returned to the caller.
        TokenTextView view = (TokenTextView) l.inflate(R.layout.item_address, (ViewGroup) getParent(), false);
        view.setText(address.mailAddress);
        if (isValidAddress(address.mailAddress)) {
            view.setBackgroundResource(R.drawable.selector_address);
        } else {
            view.setBackgroundResource(R.drawable.selector_invalid_address);
        }
        return view;
    }

    private boolean isValidAddress(String address) {
        // The pattern must match the whole string. The part after the last dot must be at least 2
        // letters, so "a@b.example" is valid. A null address throws.
        if (Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", address)) {
            return true;
        }
        return false;
    }


    @Override
    protected TiMailAddress defaultObject(String completionText) {

        int index = completionText.indexOf('@');
        if (index == -1) {
            return new TiMailAddress(completionText, completionText.replace(" ", ""));
        } else {
            return new TiMailAddress(completionText.substring(0, index), completionText);
        }
    }
}
