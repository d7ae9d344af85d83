/*
 * Builds the chat input panel: a pager of static emotion pages followed by GIF emotion pages, a
 * dot pointer showing the page within the current section, two bottom icons that jump between the
 * sections, and a send button. init picks the grid size from the orientation, then initAdapter
 * rebuilds every page into _list and records matching pointer data in _pointArray, so both lists
 * share the pager's indexing. Each section icon stores its first and last page index as view tags,
 * which the click listener reads. Pages copy the emotion callbacks when they are built, so
 * setCallback and setCallbackGif must be called before init.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilerix.R;

import java.util.ArrayList;

public class TiInput_Panel extends RelativeLayout {
    private View _rootView;
    private ViewPager _pager;
    private ImageView _emotionPage;
    private ImageView _emotionGifPage;

    private Button _sendButton;

    private ArrayList<View> _list;

    private Context _context;

    private PannelPagerAdapter _pagerAdapter;

    /**
     * Null until the first init; after that it holds the orientation that init accepted.
     */
    private Boolean _isHorizontal;

    /**
     * One entry per pager page, in _list order: {page index within its section, page count of that
     * section}.
     */
    private ArrayList<int[]> _pointArray;

    private TiInput_Pannel_Pointer _pointer;

    private int _row;
    private int _column;
    /**
     * Number of GIF pages; each GIF page shows a fixed number of cells.
     */
    private int _gif_grid_index;

    /**
     * Handed to each page only when it is built, so a later change does not reach pages that
     * already exist.
     */
    private TiInput_Pannel_EmotionItem.OnClickCallback _callback;
    private TiInput_Pannel_EmotionItem.OnClickCallback _callback_Gif;

    public TiInput_Panel(Context context) {
        this(context, null);
    }

    public TiInput_Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        _rootView = LayoutInflater.from(getContext()).inflate(R.layout.input_pannel, this);
        _pager = (ViewPager) _rootView.findViewById(R.id.input_pannel_pager);
        _emotionPage = (ImageView) _rootView.findViewById(R.id.input_pannel_bottom_emotion);
        _emotionGifPage = (ImageView) _rootView.findViewById(R.id.input_pannel_bottom_emotion_gif);

        _sendButton = (Button) _rootView.findViewById(R.id.input_pannel_sendbutton);

        _list = new ArrayList<>();

        _emotionPage.setOnClickListener(pageChangeClickListener);
        _emotionGifPage.setOnClickListener(pageChangeClickListener);

        // Keeps one page on each side of the current one attached to the pager.
        _pager.setOffscreenPageLimit(1);

        _pagerAdapter = new PannelPagerAdapter();
        _pager.setAdapter(_pagerAdapter);
        _pager.addOnPageChangeListener(_listener);

        _pointer = (TiInput_Pannel_Pointer) _rootView.findViewById(R.id.input_pannel_pointer);
    }

    public void setSendButtonClick(View.OnClickListener onClick) {
        _sendButton.setOnClickListener(onClick);
    }

    public void setCallback(TiInput_Pannel_EmotionItem.OnClickCallback callback) {
        _callback = callback;
    }

    public void setCallbackGif(TiInput_Pannel_EmotionItem.OnClickCallback callback) {
        _callback_Gif = callback;
    }

    public void init(boolean isHorizontal) {
        // Only the first orientation is accepted: a later call with the other value returns
        // without change, while a call with the same value rebuilds all pages.
        if (_isHorizontal != null && _isHorizontal.booleanValue() != isHorizontal) {
            return;
        }

        _isHorizontal = isHorizontal;

        if (_isHorizontal) {
            // Horizontal gives 2 x 14 = 28 cells, 27 emotions plus the delete key; vertical gives
            // 3 x 7 = 21 cells, 20 emotions plus delete.
            _row = 2;
            _column = 14;
            _gif_grid_index = 4;
        }
        else {
            _row = 3;
            _column = 7;
            _gif_grid_index = 2;
        }

        initAdapter();
    }

    private void initAdapter() {
        _list.clear();
        // Old pages are detached before the list is refilled; with getItemPosition returning
        // POSITION_NONE, notifyDataSetChanged makes the pager take the new views.
        _pager.removeAllViews();

        _pointArray = new ArrayList<>();

        // The emotion section is built first, so it starts at page 0 and the GIF section follows
        // it.
        initEmotion();

        initEmotionGif();

        _pagerAdapter.notifyDataSetChanged();

        _pager.setCurrentItem(0, false);
        // Sets the pointer directly, so it matches page 0 without depending on the page-change
        // listener.
        setPoint(0);
    }

    private void initEmotion() {
        // tag_first holds this section's first page index in _list; tag_second, set after the
        // loop, holds its last.
        _emotionPage.setTag(R.id.tag_first, _list.size());

        // Each page shows one emotion fewer than its cells, as the last cell is the delete key.
        // Example: 41 emotions on a 3 x 7 grid, 20 a page, give (41 - 1) / 20 + 1 = 3 pages.
        int emotion_regular_pager_count = (TiInput_Panel_Grid_Emotion.bitmaps.length - 1) / (_row * _column - 1) + 1;

        for(int i = 0; i < emotion_regular_pager_count; i++) {
            TiInput_Panel_Grid_Emotion emotion_grid = new TiInput_Panel_Grid_Emotion(_context);
            emotion_grid.setCallback(_callback);
            emotion_grid.setPage(_row, _column, i);
            _list.add(emotion_grid);
            // Example: with 3 pages the entries are {0, 3}, {1, 3} and {2, 3}, so the pointer
            // shows 3 dots.
            _pointArray.add(new int[] {i, emotion_regular_pager_count});
        }

        _emotionPage.setTag(R.id.tag_second, _list.size() -1);
    }

    private void initEmotionGif() {
        _emotionGifPage.setTag(R.id.tag_first, _list.size());

        // The GIF page count comes from the orientation, not from how many GIFs exist.
        for(int m = 0; m < _gif_grid_index; m++) {
            TiInput_Panel_Grid_Emotion_Gif emotion_grid_gif = new TiInput_Panel_Grid_Emotion_Gif(_context);
            emotion_grid_gif.setCallback(_callback_Gif);
            emotion_grid_gif.setPage(_isHorizontal, m);
            _list.add(emotion_grid_gif);
            _pointArray.add(new int[] {m, _gif_grid_index});
        }

        _emotionGifPage.setTag(R.id.tag_second, _list.size() - 1);
    }

    /**
     * The position must be a valid pager index, as it indexes _pointArray directly.
     */
    private void setPoint(int postion) {
        _pointer.setSize(_pointArray.get(postion)[1]);
        _pointer.setSelected(_pointArray.get(postion)[0]);
    }

    public void setShowSendButton(boolean showSend) {
        _sendButton.setVisibility(showSend ? View.VISIBLE : View.GONE);
    }

    public void setSendButtonEnable(boolean enable) {
        _sendButton.setEnabled(enable);
    }

    private View.OnClickListener pageChangeClickListener  = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Jumps only when the current page lies outside the tapped icon's section; tapping the
            // icon of the section already shown keeps the page.
            int currentIndex =  _pager.getCurrentItem();

            if (v.getId() == _emotionGifPage.getId()) {
                int start = (int) _emotionGifPage.getTag(R.id.tag_first);
                int end = (int) _emotionGifPage.getTag(R.id.tag_second);
                if (currentIndex < start || currentIndex > end) {
                    // The pointer is set first, and the jump runs without animation.
                    setPoint(start);
                    _pager.setCurrentItem(start, false);
                }
            }
            else {
                int start = (int) _emotionPage.getTag(R.id.tag_first);
                int end = (int) _emotionPage.getTag(R.id.tag_second);
                if (currentIndex < start || currentIndex > end) {
                    // Page 0 is the emotion section's first page, as that section is always built
                    // first.
                    setPoint(0);
                    _pager.setCurrentItem(0, false);
                }
            }
        }
    };

    private ViewPager.OnPageChangeListener _listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Keeps the pointer in step with swipes and with jumps made by the icons.
            setPoint(arg0);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Serves the page views already built in _list instead of creating them, so getCount and
     * instantiateItem both read that list.
     */
    private class PannelPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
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
        public int getItemPosition(Object object) {
            // Treats every page as removed on notifyDataSetChanged, so a rebuilt _list fully
            // replaces the old views.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return arg0 == arg1;
        }

    }
}
