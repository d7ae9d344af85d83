/*
 * Keeps the chat rows in one list and binds each to a ChatMessageHolder; older batches go in at
 * the front and single new messages at the end. A selection mode is on while _selectMap is
 * non-null. putSelectMapValue toggles one message and creates the map, so it must run before
 * setSelectAll, setUnselectAll or checkSelectAll, which read the map directly. All three selection
 * methods and onBindViewHolder share one rule for which rows can be selected. Binding sets the
 * row's select state first and the time stamp after it, because setting the state redraws the row
 * and hides the stamp.
 */
package com.brilerix.im.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.ui.holder.ChatMessageHolder;
import com.brilerix.ticommon.timessage.TiRequestMethod;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessageAdapter
		extends RecyclerView.Adapter<ChatMessageHolder> {
	
	class LongClickListenerItem {
		public String			item;
		public View.OnClickListener	click;
	}
	
	/**
	 * Index 0 is the top row, and every time stamp decision compares a row with the rows above it.
	 */
	private ArrayList<TiChatMessage>	_data	= new ArrayList<>();
	/**
	 * Keyed by messageId; null means selection mode is off, and an empty map means the mode is on
	 * with nothing chosen.
	 */
	private HashMap<String, TiChatMessage>	_selectMap;
	
	public ChatMessageAdapter() {
		super();
	}
	
	/**
	 * The changed range rebinds old rows whose row above is now different, so their stamps are
	 * worked out again; for example 5 new and 12 old gives inserted 0..4 and changed 5..16, while
	 * with 20 or more old rows only the insert is signalled.
	 */
	public void appendData(final ArrayList<TiChatMessage> data) {
		if (null != data && 0 != data.size()) {
			_data.addAll(0, data);
			notifyItemRangeInserted(0, data.size());
			if (_data.size() - data.size() < 20) {
				notifyItemRangeChanged(data.size(), _data.size() - data.size());
			}
		}
	}
	
	public void appendData(final TiChatMessage data) {
		_data.add(data);
		notifyItemInserted(_data.size() - 1);
	}
	
	public void clear() {
		_data.clear();
		notifyDataSetChanged();
	}
	
	public synchronized void remove(int position) {
		_data.remove(position);
		notifyItemRemoved(position);
	}
	
	public void sort() {
	}
	
	public ArrayList<TiChatMessage> getList() {
		return _data;
	}
	
	public TiChatMessage getItem(int position) {
		return _data.get(position);
	}
	

	/**
	 * Linear scan that returns the first match or null; every item's messageId must be non-null or
	 * the equals call throws.
	 */
	public TiChatMessage getItem(String messageId) {
		for (TiChatMessage item : _data) {
			if (item.messageId.equals(messageId)) {
				return item;
			}
		}
		return null;
	}
	
	public void cancelSelect() {
		_selectMap = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the selection count after the toggle; an id not found in _data adds nothing, so the
	 * count stays the same.
	 */
	public int putSelectMapValue(String messageId) {
		if (null == _selectMap) {
			_selectMap = new HashMap<>();
		}
		if (false == _selectMap.containsKey(messageId)) {
			for (TiChatMessage item : _data) {
				if (item.messageId.equals(messageId)) {
					_selectMap.put(messageId, item);
					break;
				}
			}
		} else {
			_selectMap.remove(messageId);
		}
		notifyDataSetChanged();
		return _selectMap.size();
	}
	
	/**
	 * Because && binds tighter than ||, the type != 9 test applies only to Service rows, and type
	 * -1 rows are never eligible; an empty list returns true.
	 */
	public boolean checkSelectAll() {
		for (int i = 0; i < _data.size(); i++) {
			final TiChatMessage item = _data.get(i);
			if ((item.message.getId() == TiRequestMethod.Message || item.message.getId() == TiRequestMethod.GroupMessage || item.message.getId() == TiRequestMethod.Service && item.type != 9) && item.type != -1
					&& !_selectMap.containsKey(item.messageId)) {
				return false;
			}
		}
		return true;
	}
	
	public int setSelectAll() {
		for (TiChatMessage item : _data) {
			if ((item.message.getId() == TiRequestMethod.Message || item.message.getId() == TiRequestMethod.GroupMessage || item.message.getId() == TiRequestMethod.Service && item.type != 9) && item.type != -1) {
				_selectMap.put(item.messageId, item);
			}
		}
		notifyDataSetChanged();
		return _selectMap.size();
	}
	
	public int setUnselectAll() {
		_selectMap.clear();
		notifyDataSetChanged();
		return 0;
	}
	
	/**
	 * The result follows list order, not the order of selection, and is null only when selection
	 * mode is off.
	 */
	public ArrayList<TiChatMessage> getSelectedList() {
		if (null == _selectMap) {
			return null;
		}
		ArrayList<TiChatMessage> list = new ArrayList<>();
		for (int i = 0; i < _data.size(); i++) {
			TiChatMessage item = _data.get(i);
			if (_selectMap.containsKey(item.messageId)) {
				list.add(item);
			}
		}
		return list;
	}
	
	@Override public ChatMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.holder_chat_message, parent, false);
		ChatMessageHolder holder = new ChatMessageHolder(view);
		view.setTag(holder);
		return holder;
	}
	
	/**
	 * State 0 means no icon (mode off or row not eligible), 1 means unselected and 2 means
	 * selected.
	 */
	@Override public void onBindViewHolder(ChatMessageHolder holder, final int position) {
		TiChatMessage message = _data.get(position);
		holder.setMessage(message);
		if (_selectMap != null && (message.message.getId() == TiRequestMethod.Message || message.message.getId() == TiRequestMethod.GroupMessage || message.message.getId() == TiRequestMethod.Service && message.type != 9) && message.type != -1) {
			if (false == _selectMap.containsKey(message.messageId)) {
				holder.setSelectState(1);
			} else {
				holder.setSelectState(2);
			}
		} else {
			holder.setSelectState(0);
		}
		
		// A stamp shows when more than 300000 ms (5 minutes) separates this row from the one it is
		// compared with; 10:00:00 then 10:06:00 gives 360000 and shows, while 10:03:00 does not,
		// and the first row always shows one.
		if (0 < position) {
			// When the row above has a negative status, rows above without a positive status are
			// skipped; if none has one, the stamp is shown.
			if (_data.get(position - 1).status < 0) {
				// Walks upward to the nearest row with a positive status and measures the gap
				// against that row only.
				for (int i = position - 1; i >= 0; i--) {
					if (_data.get(i).status > 0) {
						if (Math.abs(_data.get(i).dateTime - _data.get(position).dateTime) > 1000 * 60 * 5) {
							holder.showTimeStamp(_data.get(position).dateTime);
						}
						break;
					} else if (i == 0) {
						holder.showTimeStamp(_data.get(position).dateTime);
					}
				}
			} else {
				if (Math.abs(_data.get(position - 1).dateTime - _data.get(position).dateTime) > 1000 * 60 * 5) {
					holder.showTimeStamp(_data.get(position).dateTime);
				}
			}
		} else {
			holder.showTimeStamp(_data.get(position).dateTime);
		}
	}
	
	@Override public int getItemCount() {
		return _data.size();
	}
}
