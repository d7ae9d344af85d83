/*
 * Contact-detail row that shows a tag, a value and an icon, and whose tap action depends on which
 * setter ran last. setPhoneNumber and setEmailAddress both store the value in _contentText and set
 * the _phoneNumber flag. The shared click listener on the root layout reads that flag: a phone row
 * asks for confirmation and then opens the dialer, and an email row opens NewEmailActivity.
 * setDepartment shows only a label and disables the row.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.dialogs.TiDialogConfirm;

public class Item_ContactInfo_Phone extends RelativeLayout {

    private TextView _tagTv;
    private TextView _contentTv;
    private ImageView _tagIv;
    private View _divider;
    private RelativeLayout _rootView;

    private String _contentText;
    private boolean _phoneNumber;
    /**
     * Used for the dialog and for the email Intent; the dial path calls getContext() instead.
     */
    private Context _context;

    public Item_ContactInfo_Phone(Context context) {
        super(context);
        _context = context;
        initView();
    }

    public Item_ContactInfo_Phone(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        initView();
    }

    public Item_ContactInfo_Phone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_contactinfo_phone, this, true);
        _rootView = (RelativeLayout) findViewById(R.id.item_contactinfo_phone_layout);
        _tagTv = (TextView) findViewById(R.id.item_contactinfo_phone_tag_tv);
        _contentTv = (TextView) findViewById(R.id.item_contactinfo_phone_number_tv);
        _tagIv = (ImageView) findViewById(R.id.item_contactinfo_phone_iv);
        _divider = findViewById(R.id.item_contactinfo_phone_divider);
        // The listener is a field initializer, which runs right after super() and before initView,
        // so it is already set here.
        _rootView.setOnClickListener(listener);
    }

    public void setPhoneNumber(String tag, String number) {
        _contentText = number;
        _phoneNumber = true;
        _tagTv.setText(tag);
        _contentTv.setText(number);
        _tagIv.setImageResource(R.drawable.contacts_ic_phone_nor);
    }

    public void setEmailAddress(String tag, String address) {
        _contentText = address;
        _phoneNumber = false;
        _tagTv.setText(tag);
        _contentTv.setText(address);
        _tagIv.setImageResource(R.drawable.contacts_ic_email_nor);
    }

    /**
     * Leaves _contentText and _phoneNumber untouched; disabling the root stops its click listener
     * from firing.
     */
    public void setDepartment(String department) {
        _tagTv.setText(department);
        _tagIv.setVisibility(GONE);
        _rootView.setEnabled(false);
    }

    public void setDividerBackground(int color) {
        _divider.setBackgroundColor(color);
    }

    /**
     * Hides only the inner root layout; this view's own visibility stays as it was.
     */
    public void cleanLayout() {
        _rootView.setVisibility(GONE);
    }

    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Because _phoneNumber starts false, a row that never received a phone number takes
            // the email branch.
            if (_phoneNumber) {
                TiDialogConfirm dhc = new TiDialogConfirm(_context, new TiDialogConfirm.TiConfirmCallback() {
                    @Override
                    public void confirm() {
                        Intent phoneIntent = new Intent();
                        phoneIntent.setAction(Intent.ACTION_DIAL);
                        // A number "555 0100" becomes the URI tel:555 0100; ACTION_DIAL fills in
                        // the dialer but does not place the call.
                        phoneIntent.setData(Uri.parse("tel:" + _contentText));
                        // NEW_TASK lets the dialer start even when the context is not an Activity.
                        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Item_ContactInfo_Phone.this.getContext().startActivity(phoneIntent);
                    }
                });
                dhc.setDialogContent(v.getContext().getString(R.string.prompt), _contentText);
                dhc.show();
            } else {
                Intent emailIntent = new Intent(_context, NewEmailActivity.class);
                // When no address is stored, the email screen opens without this extra.
                if (null != _contentText) {
                    emailIntent.putExtra(NewEmailActivity.SEND_MAIL_ADDRESS, _contentText);
                }
                _context.startActivity(emailIntent);
            }
        }
    };
}
