/*
 * A bottom panel with a title, a close button and a RecyclerView list that slides in and out. All
 * visibility changes go through the overridden setVisibility. Showing plays the in-animation and
 * makes the panel visible only when the adapter has items. Hiding plays the out-animation, and the
 * real GONE is applied in the animation listener through setSuperVisibility. A quick downward
 * swipe while the list is at its top also hides it. An adapter must be set before any visibility
 * change or child detach, because those paths call getAdapter().
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.utils.Consts;

public class PopupWindowBottomShowList extends RelativeLayout {
	
	private BottomLimitRecyclerView _recyclerView;
	public ImageView _closeIv;
	private String _title;
	private TextView _titleTv;
	private LinearLayout _recyclerViewLayout;
	/**
	 * Holds the last requested visibility. The view itself takes this value only once the
	 * out-animation ends, or at once when showing.
	 */
	private int _visibility;
	
	/**
	 * 下滑关闭判断用的按下时间和位置
	 */
	private long _touchDownTime;
	private float _touchDownY;
	/**
	 * Minimum downward distance for the swipe-to-close gesture, taken from Consts.getDensity for
	 * 100.
	 */
	private float standardMoveY;
	
	public PopupWindowBottomShowList(Context context) {
		super(context);
		standardMoveY = Consts.getDensity(getContext(), 100);
		initView();
	}
	
	public PopupWindowBottomShowList(Context context, AttributeSet attrs) {
		super(context, attrs);
		standardMoveY = Consts.getDensity(getContext(), 100);
		initView();
	}

	public PopupWindowBottomShowList(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		standardMoveY = Consts.getDensity(getContext(), 100);
		initView();
	}
	
	private void initView() {
		
		//获取View
		LayoutInflater.from(getContext()).inflate(R.layout.layout_choice_images_directory_list, this, true);
		_closeIv = (ImageView) findViewById(R.id.dialog_choice_images_bottom_close_iv);
		_titleTv = (TextView) findViewById(R.id.dialog_choice_images_bottom_title_tv);
		_recyclerView = (BottomLimitRecyclerView) findViewById(R.id.dialog_choice_images_bottom_rv);
		_recyclerViewLayout = (LinearLayout) findViewById(R.id.dialog_choice_images_directory_list_layout);
		
		_recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		_recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View childView) {
				
			}
			
			@Override
			public void onChildViewDetachedFromWindow(View childView) {
				// When the last item is removed and its view detaches, the panel hides itself.
				if(_recyclerView.getAdapter().getItemCount() == 0) {
					setVisibility(View.GONE);
				}
			}
		});
		
		_closeIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 设置 adapter
	 */
	public void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
		_recyclerView.setAdapter(adapter);
	}
	
	/**
	 * 设置显示隐藏
	 */
	@Override
	public void setVisibility(int visibility) {
		_visibility = visibility;
		if(visibility == View.VISIBLE) {
			// With an empty adapter, a VISIBLE request changes nothing on screen, and only
			// _visibility is updated.
			if(_recyclerView.getAdapter().getItemCount() > 0) {
				// The panel opens at the top, so the swipe-close check on the first fully visible
				// item can apply at once.
				_recyclerView.getLayoutManager().scrollToPosition(0);
				showDirListLayout();
				super.setVisibility(_visibility);
			}
		} else if(visibility == View.GONE) {
			// super is not called here, so the panel stays visible while the out-animation plays.
			dismissDirListLayout();
		}
	}
	/**
	 * This applies the stored _visibility to the View itself, and the out-animation's end listener
	 * calls it.
	 */
	public void setSuperVisibility() {
		super.setVisibility(_visibility);
	}
	
	// 显示带有动画
	private void showDirListLayout() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.popwindow_in);
		_recyclerViewLayout.startAnimation(anim);
	}
	// 隐藏带有动画
	private void dismissDirListLayout() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.popwindow_out);
		anim.setAnimationListener(animationListener);
		_recyclerViewLayout.startAnimation(anim);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Claiming ACTION_DOWN makes this panel the target for the rest of the gesture,
			// instead of views behind it.
			return true;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN) {
			_touchDownY = event.getY();
			_touchDownTime = System.currentTimeMillis();
		} else if(action == MotionEvent.ACTION_MOVE) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) _recyclerView.getLayoutManager();
			int firstCompletelyPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			// The gesture counts only when the first item is fully visible. Otherwise the drag
			// just scrolls the list.
			if(firstCompletelyPosition == 0) {
				float moveY = event.getY();
				long moveTime = System.currentTimeMillis();
				// Example with a threshold of 300 px: a down at y=100 and a move at y=420 within
				// 500 ms gives 320 ≥ 300, so the panel closes.
				if(moveY - _touchDownY >= standardMoveY && moveTime - _touchDownTime < 500) {
					// Later MOVE events of the same swipe do not restart the out-animation.
					if(_visibility != View.GONE) {
						setVisibility(View.GONE);
					}
					// The move is consumed, so the list does not also scroll on it.
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			// When the out-animation ends, the view takes _visibility, which is GONE unless
			// VISIBLE was requested while it ran.
			PopupWindowBottomShowList.this.setSuperVisibility();
		}
	};
}
