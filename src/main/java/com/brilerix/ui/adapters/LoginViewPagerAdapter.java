/*
 * Feeds the login screen's ViewPager with full-page images: three drawables followed by one
 * transparent page. ImageViews are recycled: destroyItem puts removed pages into a pool, and
 * getViewHolder takes the most recently pooled view before creating a new one.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilerix.R;

import java.util.ArrayList;

/**
 * Description: 登录页面的viewPager适配器。
 *
 */
public class LoginViewPagerAdapter extends PagerAdapter {
    private final Context _context;
    private ArrayList<View> _viewHolderList;

    /**
     * getCount adds one extra page, so there are 4 pages: positions 0 to 2 show these images, and
     * position 3 is transparent.
     */
    private final int[] resArray = {
            R.drawable.background_login_welcome1720,
            R.drawable.background_login_welcome2720,
            R.drawable.background_login_welcome3720
    };

    public LoginViewPagerAdapter(Context context){
        _context = context;
        _viewHolderList = new ArrayList<>();
    }

    /**
     * Every pooled view was created here, so it already has CENTER_CROP scaling; the view is
     * attached to the container before it is returned.
     */
    private View getViewHolder(ViewGroup container){
        View viewHolder;
        if(_viewHolderList.size() == 0){
            viewHolder = new ImageView(_context);
            ((ImageView) viewHolder).setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            viewHolder = _viewHolderList.get(_viewHolderList.size()-1);
            _viewHolderList.remove(_viewHolderList.size() - 1);
        }
        container.addView(viewHolder);
        return viewHolder;
    }
    @Override
    public int getCount() {
        return resArray.length + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewHolder = getViewHolder(container);
        ImageView imageView = (ImageView)viewHolder;

        if(position < resArray.length){
            imageView.setImageResource(resArray[position]);
        }else{
            // The transparent drawable must be set explicitly, because a recycled view may still
            // show a welcome image.
            imageView.setImageDrawable(ContextCompat.getDrawable(_context, android.R.color.transparent));
        }
        return viewHolder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        container.removeView(view);
        _viewHolderList.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view, so identity comparison is enough.
        return view == object;
    }
}
