/*
 * Lets the user page through a set of images, tick up to nine of them and send the ticked ones
 * back to the calling screen. The image list, the already-selected list, the start index and an
 * "original" flag come in as intent extras. Selection is kept as a map keyed by image path and
 * shared by the pager listener, the select button and the send action. onCreate needs the extras
 * read before the views are bound and the listeners attached before initLoad sets the start page.
 * Sending returns the ticked images in list order, plus the original flag, as the activity result.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brilerix.R;
import com.brilerix.models.TiMediaData;
import com.brilerix.ui.controls.PictureViewPager;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;

public class ChoiceImagesPreviewActivity extends SwipeBackActivity {
    private TiToolbar _toolbar;
    private PictureViewPager _viewPager;
    private RelativeLayout _originalLayout;
    private ImageView _originalIv;
    private RelativeLayout _selectLayout;
    private ImageView _selectIv;
    /**
     * Every image shown in the pager, in the order received; a pager index is an index into this
     * list.
     */
    private ArrayList<TiMediaData> _urlList;
    /**
     * Set of selected image paths: only key presence matters, and the value is always true. The
     * select button adds a key only while fewer than 9 are present.
     */
    private HashMap<String, Boolean> _selectedMap;
    /**
     * Start page index from the intent. Listener parameters named position shadow this field.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_images_preview);

        initIntent();
        initFindView();
        initListener();
        initLoad();
    }

    private void initIntent() {
        _urlList = this.getIntent().getParcelableArrayListExtra("list");

        // Paths from the caller's selection seed the map, so an image already chosen shows as
        // ticked when its page opens.
        ArrayList<TiMediaData> selectedList = this.getIntent().getParcelableArrayListExtra("selected_list");
        _selectedMap = new HashMap<>();
        // Entries with the same path collapse into one key.
        for (TiMediaData data : selectedList) {
            _selectedMap.put(data.path, true);
        }

        position = this.getIntent().getIntExtra("position", 0);
        // A negative start index is clamped to the first page; nothing here checks the upper bound
        // against the list size.
        if (position < 0) {
            position = 0;
        }
    }

    private void initFindView() {
        _toolbar = (TiToolbar) this.findViewById(R.id.act_choice_images_preview_toolbar);
        _toolbar.setMode(3);
        _viewPager = (PictureViewPager) this.findViewById(R.id.act_choice_images_preview_vp);
        _viewPager.setAdapter(new PictureDisplayAdapter());

        _originalLayout = (RelativeLayout) this.findViewById(R.id.act_choice_images_preview_bottom_original_layout);
        _originalIv = (ImageView) this.findViewById(R.id.act_choice_images_preview_bottom_original_iv);
        _selectLayout = (RelativeLayout) this.findViewById(R.id.act_choice_images_preview_bottom_select_layout);
        _selectIv = (ImageView) this.findViewById(R.id.act_choice_images_preview_bottom_select_iv);
    }

    private void initListener() {
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter in step with swiping: on index 2 of a 5-image list it shows
                // "3/5".
                _toolbar.setLeftText((position + 1) + "/" + _urlList.size());
                _selectIv.setSelected(_selectedMap.containsKey(_urlList.get(position).path));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        _originalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _originalIv.setSelected(!_originalIv.isSelected());
            }
        });

        _selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle acts on whichever page the pager shows now, not on the page that was
                // first opened.
                TiMediaData data = _urlList.get(_viewPager.getCurrentItem());
                if (_selectedMap.containsKey(data.path)) {
                    _selectedMap.remove(data.path);
                    _selectIv.setSelected(false);
                } else if (_selectedMap.size() < 9) {
                    _selectedMap.put(data.path, true);
                    _selectIv.setSelected(true);
                }
                _toolbar.setRightText(getString(R.string.send) + "(" + _selectedMap.size() + "/9)");
                // Send is disabled whenever nothing is selected.
                _toolbar.setToolbarRightTvEnable(_selectedMap.size() != 0);
            }
        });

        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendImagesBack();
            }
        });
    }

    private void initLoad() {
        // The original-quality flag starts from the caller's value and is returned unchanged
        // unless toggled.
        _originalIv.setSelected(this.getIntent().getBooleanExtra("original", false));

        // The page-change listener runs only when the page changes, so the opening page's counter,
        // send count and tick state are set here.
        _toolbar.setLeftText((position + 1) + "/" + _urlList.size());
        _toolbar.setRightText(getString(R.string.send) + "(" + _selectedMap.size() + "/9)");
        _toolbar.setToolbarRightTvEnable(_selectedMap.size() != 0);

        if (position > 0) {
            // Index 0 is already the pager's default page; false jumps without a scroll animation.
            _viewPager.setCurrentItem(position, false);
        }
        _selectIv.setSelected(_selectedMap.containsKey(_urlList.get(position).path));

    }

    /**
     * Recycles page views: destroyItem pushes a detached view onto _viewHolderList and
     * getViewHolder pops the last one before it inflates anything new.
     */
    class PictureDisplayAdapter extends PagerAdapter {
        private ArrayList<View> _viewHolderList;

        public PictureDisplayAdapter() {
            _viewHolderList = new ArrayList<View>();
        }

        /**
         * Inflates only when no detached view is waiting, otherwise reuses the most recently
         * removed one; in both cases it attaches the view to the container before returning it.
         */
        private View getViewHolder(ViewGroup container) {
            View view;
            if (_viewHolderList.size() == 0) {
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.inflate_preview_picture_display, container, false);
                PhotoView photoView = (PhotoView) view.findViewById(R.id.inflate_preview_picture_display_main_iv);
                // The 5x zoom limit is set only at inflation; recycled views keep it.
                photoView.setMaximumScale(5);
            } else {
                view = _viewHolderList.get(_viewHolderList.size() - 1);
                _viewHolderList.remove(_viewHolderList.size() - 1);
            }
            container.addView(view);
            return view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewHolder = getViewHolder(container);
            PhotoView photoView = (PhotoView) viewHolder.findViewById(R.id.inflate_preview_picture_display_main_iv);
            TiMediaData data = _urlList.get(position);
            // Each bind loads by uri, while selection is keyed by path. With the disk cache off, a
            // revisited page decodes its image again.
            Glide.with(photoView.getContext()).load(data.uri).placeholder(R.drawable.chat_bg_pic_default).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).into(photoView);
            return viewHolder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // The removed view is kept for the next instantiateItem instead of being dropped.
            _viewHolderList.add(view);
        }

        @Override
        public int getCount() {
            return _urlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Walks _urlList, not the map, so results follow pager order, and a selected path absent from
     * this list is not returned.
     */
    private void sendImagesBack() {
        ArrayList<TiMediaData> list = new ArrayList<>();
        for (TiMediaData data : _urlList) {
            if (_selectedMap.containsKey(data.path)) {
                list.add(data);
            }
        }

        Intent intent = new Intent(this, ChoiceImagesActivity.class);
        intent.putExtra("result_list", list);
        // The original flag travels back together with the chosen images.
        intent.putExtra("original", _originalIv.isSelected());

        setResult(RESULT_OK, intent);
        this.finish();
    }
}
