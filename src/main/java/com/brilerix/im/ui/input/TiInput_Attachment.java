/*
 * Hosts the attachment panel of the chat input: a ViewPager whose pages come from the shared
 * _list, with a pointer indicator that tracks the selected page. The constructor inflates the
 * layout, sets the pointer to one page, puts a single TiInput_Attachment_Layout grid in _list, and
 * then attaches the adapter and page listener. The adapter reads _list on every call, so the list
 * and the pointer size have to stay in step.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brilerix.R;

import java.util.ArrayList;

public class TiInput_Attachment extends RelativeLayout {

	private View _rootView;
	private ViewPager _pager;
	private TiInput_Pannel_Pointer _pointer;
	/**
	 * Boxed Boolean so that null means init has not run yet.
	 */
	private Boolean _isHorizontal;
	private PannelPagerAdapter pannelPagerAdapter;

	private ArrayList<View> _list;

	/**
	 * Each page's key object is its own View, so isViewFromObject can compare by identity.
	 */
	private class PannelPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(_list.get(position));
			return _list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager destroy and re-create every page on
			// notifyDataSetChanged rather than keep any of them.
			return POSITION_NONE;
		}

	};

	private ViewPager.OnPageChangeListener _listener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the pointer's highlighted dot on the page the user swiped to.
			_pointer.setSelected(position);
		}

	};

	public TiInput_Attachment(Context context) {
		this(context, null);
	}

	public TiInput_Attachment(Context context, AttributeSet attrs) {
		super(context, attrs);
		_rootView = LayoutInflater.from(getContext()).inflate(
				R.layout.input_attachment, this);
		_pointer = (TiInput_Pannel_Pointer) _rootView
				.findViewById(R.id.input_pannel_pointer);
		// One dot, matching the single view added to _list just below.
		_pointer.setSize(1);
		// The list is filled before setAdapter, because the adapter reads _list for its count and
		// pages.
		_list = new ArrayList<View>();
		_list.add(new TiInput_Attachment_Layout(context));
		_pager = (ViewPager) _rootView.findViewById(R.id.input_pannel_pager);
		pannelPagerAdapter = new PannelPagerAdapter();
		_pager.setAdapter(pannelPagerAdapter);
		_pager.addOnPageChangeListener(_listener);
	}

	public void init(boolean isHorizontal) {
		if (_isHorizontal == null || isHorizontal != _isHorizontal) {

			_isHorizontal = isHorizontal;
		}
	}

}
