/*
 * Draws one page of static emotions as _row horizontal rows, each holding _column equally weighted
 * items. The bottom-right cell is the delete key with item id -1, and every other cell shows the
 * emotion at its cell index plus _offset. As each page spends one cell on delete, the offset is
 * page times (cells - 1). All emotion drawables are loaded once into a static array shared by
 * every page, and getSpan builds the bracketed text with an image span for one emotion id.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiEmotionMap;

/**
 * 表情
 *
 */
public class TiInput_Panel_Grid_Emotion extends LinearLayout {
    private Context _context;

    private TiInput_Pannel_EmotionItem.OnClickCallback _callback;

    private int _page;

    private int _row;

    private int _column;

    private int _offset;

    private int _count;

    private boolean _init;

    private LinearLayout grid;

    /**
     * Indexed by emotion id in TiEmotionMap.images order; filled when the class is first loaded,
     * which needs the application instance to exist.
     */
    public static Drawable[] bitmaps = new Drawable[TiEmotionMap.images.length];
    public static Drawable delete;
    public static Drawable alpha;
    private static final int EMOTION_SIZE = 30;

    static {
        for (int i = 0; i < TiEmotionMap.images.length; i++) {
            bitmaps[i] = ContextCompat.getDrawable(BrilerixApplication.getInstance(), TiEmotionMap.images[i]);
        }

        delete = ContextCompat.getDrawable(BrilerixApplication.getInstance(), R.drawable.selector_inputbar_deleted);
        alpha = ContextCompat.getDrawable(BrilerixApplication.getInstance(), R.drawable.abc_ic_menu_cut_mtrl_alpha);
    }

    public TiInput_Panel_Grid_Emotion(Context context) {
        this(context, null);
    }

    public TiInput_Panel_Grid_Emotion(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_grid, this);
        grid = (LinearLayout) findViewById(R.id.input_pannel_grid);

        grid.setHorizontalScrollBarEnabled(false);
        grid.setVerticalScrollBarEnabled(false);

        _init = false;
    }

    public void setCallback(TiInput_Pannel_EmotionItem.OnClickCallback callback) {
        this._callback = callback;
    }

    /**
     * 设置页面
     *
     * @param row
     * @param col
     * @param _page
     *            第几页，从0开始
     */
    public void setPage(int row, int col, int _page) {
        this._row = row;
        this._column = col;
        this._page = _page;
        this._count = _row * _column;
        // Example: 3 x 7 on page 2 gives _count 21 and _offset 2 x 20 = 40, so cells 0 to 19 map
        // to ids 40 to 59 and cell 20 is delete.
        this._offset = _page * (_count - 1);

        // A weight sum equal to the row count, with each row at weight 1, gives the rows equal
        // height.
        grid.setWeightSum(_row);

        // Clears the guard so initViews rebuilds the grid for the new page.
        _init = false;

        initViews();
    }

    class EmotionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts every cell, including the delete cell and any empty cells past the last
            // emotion.
            return _count;
        }

        @Override
        public Drawable getItem(int position) {
            // Returns null once the cell lies past the last emotion.
            if (_offset + position < bitmaps.length) {
                return bitmaps[_offset + position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the emotion index, offset by this page's start.
            return position + _offset;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = new TiInput_Pannel_EmotionItem(_context);
                ((TiInput_Pannel_EmotionItem) contentView).setOnClick(_callback);
            }
            TiInput_Pannel_EmotionItem item = (TiInput_Pannel_EmotionItem) contentView;

            // The last cell shows alpha with id -1, while initViews puts delete in that cell.
            if (position == (_row * _column) - 1) {
                item.setImage(alpha);
                item.setItemId(-1);
                item.setVisibility(View.VISIBLE);
            } else if (_offset + position < bitmaps.length) {
                item.setImage(bitmaps[_offset + position]);
                item.setItemId(position + _offset);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.INVISIBLE);
            }

            // Cell height is grid height divided by rows; before layout the grid height is 0.
            contentView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, grid.getHeight() / _row));
            return contentView;
        }
    }

    private void initViews() {
        // Guards against building twice; setPage clears the guard before calling here.
        if(_init)
            return;

        grid.removeAllViews();
        _init = true;

        // Cells are counted row by row, so index (_row * _column) - 1 is the bottom-right cell.
        int index = 0;
        for(int i = 0; i < _row; i++) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setWeightSum(_column);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0,
                    1.0f);
            linearLayout.setLayoutParams(params);

            for(int m = 0; m < _column; m++) {
                TiInput_Pannel_EmotionItem item = new TiInput_Pannel_EmotionItem(_context);
                item.setOnClick(_callback);

                if (index == (_row * _column) - 1) {
                    item.setImage(delete);
                    item.setItemId(-1);
                    item.setVisibility(View.VISIBLE);
                } else if (_offset + index < bitmaps.length) {
                    item.setImage(bitmaps[_offset + index]);
                    item.setItemId(index + _offset);
                    item.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE still takes up space, so the remaining cells keep their grid
                    // positions on a short last page.
                    item.setVisibility(View.INVISIBLE);
                }

                // Zero width with weight 1 splits the row width equally among the columns.
                LayoutParams params2 = new LayoutParams(
                        0,
                        LayoutParams.MATCH_PARENT,
                        1.0f);
                item.setLayoutParams(params2);
                linearLayout.addView(item);

                index++;
            }
            grid.addView(linearLayout);
        }
        grid.invalidate();
    }

    public static SpannableString getSpan(Context context, int id){
        // The text is the emotion's string in brackets, and the image span covers the whole of it.
        SpannableString str = new SpannableString("[" + TiEmotionMap.getString(id) + "]");
        Drawable drawable = ContextCompat.getDrawable(BrilerixApplication.getInstance(), TiEmotionMap.images[id]);
        // The image is square, with its side taken from Consts.getDensity for EMOTION_SIZE.
        int height = Consts.getDensity(context, EMOTION_SIZE);
        drawable.setBounds(0, 0, height, height);
        ImageSpan span = new ImageSpan(drawable);
        str.setSpan(span, 0, str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }
}
