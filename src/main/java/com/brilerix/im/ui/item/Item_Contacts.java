package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;

public class Item_Contacts extends RelativeLayout {
	public TiContactInfo data;
	public int position;

	public Item_Contacts(Context context) {
		super(context);
		init();
	}

	public Item_Contacts(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageView icon;
	public ImageView picture;
	public TextView name;
	public TextView title;
	public ImageView radiobutton;
	public TextView index;
	public ImageView next;

	private void init() {

		LayoutInflater.from(getContext()).inflate(R.layout.item_contacts, this);
		index = (TextView) this.findViewById(R.id.item_contacts_index_tv);
		radiobutton = (ImageView) this.findViewById(R.id.item_contacts_radiobutton_iv);
		icon = (ImageView) this.findViewById(R.id.item_contacts_icon_iv);
		picture = (ImageView) this.findViewById(R.id.item_contacts_picture_iv);
		name = (TextView) this.findViewById(R.id.item_contacts_name_tv);
		title = (TextView) this.findViewById(R.id.item_contacts_title_tv);
		next = (ImageView) this.findViewById(R.id.item_contacts_next_iv);
	}

	public void hideTitle() {
		index.setVisibility(View.GONE);
	}

	public void setTitle(String text) {
		index.setVisibility(View.VISIBLE);
		index.setText(text);
	}
}
