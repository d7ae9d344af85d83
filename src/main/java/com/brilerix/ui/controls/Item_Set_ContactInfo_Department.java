/*
 * A read-only row that inflates the department layout, shows one department name and has a divider
 * whose color callers can set.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;

/**
 * 联系人信息部门
 */

public class Item_Set_ContactInfo_Department extends RelativeLayout {
	/**
	 * All three constructors inflate the same layout, so the row looks the same whether it is
	 * built in code or from XML.
	 */
	public Item_Set_ContactInfo_Department(Context context) {
        super(context);
        initView();
    }

    public Item_Set_ContactInfo_Department(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Item_Set_ContactInfo_Department(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    private TextView _departmentTv;
    private View _divider;
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_set_contactinfo_department, this, true);
        _departmentTv = (TextView) findViewById(R.id.item_set_contactinfo_add_phone_title_tv);
        _divider = findViewById(R.id.item_set_contactinfo_department_divider);
    }

    public void setDepartment(String department){
        _departmentTv.setText(department);
    }

    /**
     * color is a resolved color value, not a resource id, because it goes straight to
     * setBackgroundColor.
     */
    public void clearDivider (int color) {
        _divider.setBackgroundColor(color);
    }
}
