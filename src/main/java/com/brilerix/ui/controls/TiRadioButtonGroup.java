/*
 * A radio group that builds one TiRadioButton per string, keeps the rows in insertion order and
 * tracks the selected index. onClick highlights the clicked row, gives the other rows the plain
 * style and reports the row's index to the callback. select applies the same styling from code
 * without calling back. setRadioArray must run before any click, because it stores the callback
 * that onClick calls.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

public class TiRadioButtonGroup extends LinearLayout implements View.OnClickListener {
    private final Context _context;
    private ArrayList<TiRadioButton> _itemList;
    private LinearLayout _layout;
    private int _selectId;

    private TiCallback<Integer> _callback;

    public TiRadioButtonGroup(Context context) {
        super(context);
        _context = context;
        init();
    }

    public TiRadioButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        init();
    }

    private void init() {
        LayoutInflater.from(_context).inflate(R.layout.item_ti_radio_button_group, this);
        _layout = findViewById(R.id.item_ti_radio_button_group_layout);
        _itemList = new ArrayList<>();
    }

    /**
     * Rows are appended to any existing rows, so a second call adds more after the first set.
     * Every row gets item id 0, so a row is identified by its position in the list.
     */
    public void setRadioArray(ArrayList<String> list, TiCallback<Integer> callback) {
        _callback = callback;
        for (String item: list) {
            TiRadioButton _button = new TiRadioButton(_context);
            _button.setItemId(0);
            _itemList.add(_button);
            _button.setOnClickListener(this);
            _button.setText(item);
            _layout.addView(_button);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < _itemList.size(); i++) {
            TiRadioButton button = _itemList.get(i);
            // Rows are matched by identity, and position i is the index passed to the callback;
            // for example, clicking the third row reports 2.
            if(button == v){
                _selectId = i;
                button.setSelectBg();
                _callback.process(i);
            }else {
                button.setBg();
            }
            button.select(button == v);
        }
    }
    /**
     * Returns 0 before any selection, because the field starts at 0.
     */
    public int getSelected() {
        return _selectId;
    }
    /**
     * An index outside 0..size-1 clears the highlight on every row and leaves _selectId unchanged.
     */
    public void select(int selection) {
        for (int i = 0; i < _itemList.size(); i++) {
            TiRadioButton button = _itemList.get(i);
            if(i == selection){
                _selectId = selection;
                button.setSelectBg();
            }else
                button.setBg();
            button.select(i == selection);
        }
    }

}
