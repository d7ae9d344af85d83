/*
 * One emoticon cell, made of an inflated image and a name label. Clicking the image passes the id
 * given to setItemId to the callback given to setOnClick, and clicks are ignored while no callback
 * is set. setName fills the label and makes it visible.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;

public class TiInput_Pannel_EmotionItem extends LinearLayout
{
	/**
	 * Reported on each click; stays 0 until setItemId is called.
	 */
	public int _id;
	private OnClickCallback _callback;
	private ImageView image;
	private TextView nameTv;
	
	public TiInput_Pannel_EmotionItem(Context context)
	{
		this(context, null);
	}
	
	public TiInput_Pannel_EmotionItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_emoticon, this);
		image = (ImageView) rootView.findViewById(R.id.input_pannel_emoticon);
		nameTv = (TextView) rootView.findViewById(R.id.input_pannel_emotion_name_tv);
		image.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The callback is read at click time, so setOnClick may be called at any point
				// after construction.
				if(_callback != null)
				{
					_callback.onClick(_id);
				}
			}
		});
	}
	
	public void setImage(Drawable drawable)
	{
		image.setImageDrawable(drawable);
	}
	
	public void setName(String name)
	{
		nameTv.setText(name);
		nameTv.setVisibility(View.VISIBLE);
	}
	
	public void setOnClick(OnClickCallback call)
	{
		_callback = call;
	}
	
	public void setItemId(int id)
	{
		_id = id;
	}
	
	public interface OnClickCallback
	{
		void onClick(int id);
	}
}
