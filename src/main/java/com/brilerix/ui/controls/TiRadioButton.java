/*
 * A selectable row that inflates its own layout and holds a label, an indicator image and a
 * background container. An owning group sets the text once. On each click it switches the row
 * between a highlighted and a plain background and toggles the image's selected state. The item id
 * is only stored and returned.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;

import java.util.ArrayList;

public class TiRadioButton extends LinearLayout {
    private final Context _context;
    private TextView _text;
    private ImageView _image;
    private ArrayList<String> _list;
    private int itemId;
    private RelativeLayout item_ti_radio_button_rl;

    public TiRadioButton(Context context) {
        super(context);
        _context = context;
        init();
    }

    public TiRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        init();
    }
    private void init() {
        // Inflating with this as the root attaches the layout's views to this row, so the lookups
        // below must run after it.
        LayoutInflater.from(_context).inflate(R.layout.item_ti_radio_button, this);
        _text = findViewById(R.id.item_ti_radio_button_text);
        _image = findViewById(R.id.item_ti_radio_button_image);
        item_ti_radio_button_rl = findViewById(R.id.item_ti_radio_button_rl);
    }

    public void setText(String text) {
        _text.setText(text);
    }
    public void setItemId(int id){
        this.itemId = id;
    }
    public void setSelectBg(){
        item_ti_radio_button_rl.setBackgroundResource(R.drawable.background_pop_border);
    }
    public void setBg(){
        item_ti_radio_button_rl.setBackgroundResource(R.drawable.background_bottom_gray_line);
    }
    public int getItemId(){
        return itemId;
    }
    /**
     * Only the image's selected state changes here; setSelectBg or setBg sets the background
     * separately.
     */
    public void select(boolean on) {
        _image.setSelected(on);
    }

}
