/*
 * A single attachment tile that inflates an icon-and-label layout into itself and offers setters
 * for the drawable and the text.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;

public class TiInput_Attachment_Item extends LinearLayout{
	
	private ImageView image;
	private TextView name;
	
	public TiInput_Attachment_Item(Context context) {
		this(context,null);
	}

	public TiInput_Attachment_Item(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as root attaches the children to this view and returns this view, so
		// view and this are the same object.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.input_attachment_item, this);
		image = (ImageView) view.findViewById(R.id.input_attachment_item_image);
		name = (TextView) view.findViewById(R.id.input_attachment_item_name);
		// Any listener a parent sets later with setOnClickListener replaces this one.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}

	public void setImage(int resourceId){
		image.setImageResource(resourceId);
	}
	
	public void setName(String string){
		name.setText(string);
	}
}
