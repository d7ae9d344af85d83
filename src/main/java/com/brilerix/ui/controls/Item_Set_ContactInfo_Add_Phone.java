/*
 * A contact-detail row that shows a label and a value and, in phone or email mode, opens
 * EditContactPhoneActivity when tapped. The setters fill the two text views and store the label,
 * value and list position. The click listener sends those stored values as extras, with request
 * code 600 for phones and 700 for emails, so the host Activity can match the result to the row.
 * setNumberWithoutClick, setMainNumber and setDepartment make the row read-only: they hide the tag
 * icon and disable the view, and a disabled view does not run its click listener.
 */
package com.brilerix.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.activities.EditContactPhoneActivity;

/**
 * 联系人信息添加电话号码
 */

public class Item_Set_ContactInfo_Add_Phone extends RelativeLayout {
    /**
     * A row inflated from XML leaves _addPhone false, so a tap on it takes the email branch of the
     * click listener.
     */
    public Item_Set_ContactInfo_Add_Phone(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        _context = context;
    }

    public Item_Set_ContactInfo_Add_Phone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        _context = context;
    }
    private TextView _titleTv;
    private TextView _numberTv;
    private ImageView _tagIv;
    private View _divider;

    private int _position;
    private String _titleText;
    private String _numberText;

    private boolean _addPhone;

    private Context _context;

    /**
     * bPhone picks the mode: true edits a phone number and false edits an email address, which
     * decides the extras and the request code.
     */
    public Item_Set_ContactInfo_Add_Phone(Context context, boolean bPhone){
        super(context);
        initView();
        _context = context;
        _addPhone = bPhone;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_set_contactinfo_add_phone, this, true);
        _titleTv = (TextView) findViewById(R.id.item_set_contactinfo_add_phone_title_tv);
        _numberTv = (TextView) findViewById(R.id.item_set_contactinfo_add_phone_number_tv);
        _tagIv = (ImageView) findViewById(R.id.item_set_contactinfo_add_phone_iv);
        _divider = findViewById(R.id.item_set_contactinfo_add_phone_divider);
        setOnClickListener(editListener);
    }

    /**
     * position goes back out as the "position" extra, so the caller can tell which list entry the
     * edit belongs to.
     */
    public void setNumber(String tag , String number , int position) {
        _titleText = tag;
        _numberText = number;
        _position = position;
        _titleTv.setText(tag);
        _numberTv.setText(number);
    }

    /**
     * Unlike setNumber this leaves _position unchanged. The row is disabled, so the editor is
     * never launched with that stale position.
     */
    public void setNumberWithoutClick(String tag , String number){
        _titleText = tag;
        _numberText = number;
        _titleTv.setText(tag);
        _numberTv.setText(number);
        _tagIv.setVisibility(View.INVISIBLE);
        this.setEnabled(false);
    }

    public void setMainNumber(String number){
        _titleTv.setText(getContext().getString(R.string.contact_info_main));
        _numberTv.setText(number);
        _tagIv.setVisibility(View.INVISIBLE);
        this.setEnabled(false);
    }

    public void setDepartment(String depart){
        _titleTv.setText(depart);
        _numberTv.setVisibility(View.GONE);
        _tagIv.setVisibility(View.GONE);
        this.setEnabled(false);
    }

    public void clearBackgroundColor () {
        _divider.setBackgroundColor(ContextCompat.getColor(_context , R.color.white));
    }

    public void cleanLayout() {
        findViewById(R.id.item_set_contactinfo_content_layout).setVisibility(GONE);
    }

    /**
     * _context must be an Activity, because the click casts it to one before calling
     * startActivityForResult. Any other Context fails at that cast.
     */
    private OnClickListener editListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intentEdit = new Intent(_context,EditContactPhoneActivity.class);
            int requestCode;
            if (_addPhone) {
                intentEdit.putExtra("phone_tag", _titleText);
                intentEdit.putExtra("phone_number", _numberText);
                requestCode = 600;
            }
            else {
                intentEdit.putExtra("email_tag" , _titleText);
                intentEdit.putExtra("email_address" , _numberText);
                requestCode = 700;
            }
            intentEdit.putExtra("addphone", _addPhone);
            intentEdit.putExtra("position", _position);
            ((Activity) _context).startActivityForResult(intentEdit, requestCode);
        }
    };

}
