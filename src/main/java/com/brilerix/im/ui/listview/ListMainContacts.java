package com.brilerix.im.ui.listview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.im.util.TiContactsAccess;
import com.brilerix.im.util.TiSortByName;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.utils.TiEmojiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ListMainContacts extends ListView {
	private static ArrayList<TiContactInfo> _list;
	private static ArrayList<TiContactInfo> _resetList;
	private ContactsListAdapter contactsAdapter = null;
	private HashMap<Character, Integer> _posMap = null;

	private TiCallback<Boolean> _callback;
	private ArrayList<int[]> _indexs;
	public ListMainContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDividerHeight(0);
		this.setScrollingCacheEnabled(true);
		contactsAdapter = new ContactsListAdapter(getContext());
		this.setAdapter(contactsAdapter);
	}

	public void loadContacts(Handler handler, long time) {
		final ArrayList<TiContactInfo> list = getPhoneContacts();
		handler.post(new Runnable() {
			@Override
			public void run() {
				_list = list;
				_resetList = new ArrayList<TiContactInfo>();
				_resetList.addAll(list);
				initLetterList();
				notifyDataSetChanged();
			}
		});
	}

	public ArrayList<TiContactInfo> getAllContacts() {
		return _resetList;
	}

	public void setData(ArrayList<TiContactInfo> list) {
		_list = list;
		this.notifyDataSetChanged();
	}

	public void setMarkIndex(ArrayList<int[]> indexs){
		this._indexs=indexs;
	}

	public void init() {
		initLetterList();
	}

	public void notifyDataSetChanged() {
		contactsAdapter.notifyDataSetChanged();
	}

	private ArrayList<TiContactInfo> getPhoneContacts() {
		ArrayList<TiContactInfo> list = TiContactsAccess.getPhoneContacts(this.getContext());
		if (list.size() > 1) {
			Collections.sort(list, new TiSortByName());
		}
		return list;
	}

	private void initLetterList() {
		_posMap = new HashMap<Character, Integer>();
		char nameIndex = 0;
		for (int i = 0; i < _list.size(); i++) {
			if (_list.get(i).nameIndex != nameIndex) {
				nameIndex = _list.get(i).nameIndex;
				_posMap.put(nameIndex, i);
			}
		}
		// '*' and '↑' jump to the top of the list
		_posMap.put('*', 0);
		_posMap.put('↑', 0);
	}

	public ArrayList<TiContactInfo> getList() {
		return _list;
	}

	private class ContactsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (_list == null) {
				return 0;
			}
			return _list.size();
		}

		@Override
		public TiContactInfo getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private Context _context;

		public ContactsListAdapter(Context context) {
			_context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

			View view = convertView;
			if (view == null) {
				view = new Item_Contacts(getContext(),null);
			}

			Item_Contacts item = (Item_Contacts) view;
			item.position = position;
			item.data = _list.get(position);
			String name = item.data.nickName;
			if (_indexs != null)
				item.name.setText(getMarkName(name, _indexs.get(position)));
			else
				item.name.setText(TiEmojiHelper.findEmoji(name, _context, 24));

			char index = _list.get(position).nameIndex;
			item.next.setVisibility(View.GONE);

			if (position > 0) {
				if (index == _list.get(position - 1).nameIndex) {
					item.hideTitle();
				} else if (index != 7.0F) {
					((Item_Contacts) view).setTitle(String.valueOf(index));
				} else {
					((Item_Contacts) view).setTitle("#");
				}
			} else {
				if (_list.size() > 0) {
					item.setTitle(String.valueOf(index));
				}
			}

			view.setOnClickListener(contactListener);
			view.setTag(_list.get(position));
			return view;
		}

		private View.OnClickListener contactListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactInfoActivity.goToContactInfoActivityWithPhoneContact(v.getContext(), (TiContactInfo) v.getTag());
			}
		};

	}

	public void setCallback(TiCallback<Boolean> callback) {
		this._callback = callback;
	}

	private int[] colors = new int[] { Color.GREEN, Color.BLUE, Color.RED, Color.CYAN, Color.GRAY, Color.MAGENTA };

	public void moveTo(char nameIndex) {
		if (_posMap == null) {
			return;
		}

		Integer position = _posMap.get(nameIndex);
		if (position == null) {
			return;
		} else {
			position = _posMap.get(nameIndex);
		}

		this.setSelectionFromTop(position, 0);
	}

	private SpannableStringBuilder getMarkName(String name, int[] index) {
		final SpannableStringBuilder style = new SpannableStringBuilder(name);
		try {
			style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.bottom_red)), index[0], index[1],
					0);
		} catch (Exception e) {
		}
		return style;
	}

}
