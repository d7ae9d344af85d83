/*
 * Draws one page of GIF emotions as 1 x 4 cells when horizontal or 2 x 4 when vertical. Each
 * cell's id is derived from its row, column and page, and the cell's drawable, id and name all
 * come from TiEmotionGIFMap. Unlike the static grid, this one has no delete cell and no hidden
 * cells. getName turns a GIF id into a TiMessage whose header carries the GIF's name and whose
 * body is its bracketed string.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.utils.TiEmotionGIFMap;

/**
 * GIF表情
 *
 */
public class TiInput_Panel_Grid_Emotion_Gif extends LinearLayout {
    private Context _context;

    private TiInput_Pannel_EmotionItem.OnClickCallback _callback;

    private int _page;

    private int _row;

    private int _column;

    private boolean _isHorizontal;

    private LinearLayout grid;

    private boolean _init;

    public TiInput_Panel_Grid_Emotion_Gif(Context context) {
        this(context, null);
    }

    public TiInput_Panel_Grid_Emotion_Gif(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        grid = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_grid, this)
                .findViewById(R.id.input_pannel_grid);

        grid.setHorizontalScrollBarEnabled(false);
        grid.setVerticalScrollBarEnabled(false);

        _init = false;
    }

    public void setCallback(TiInput_Pannel_EmotionItem.OnClickCallback callback) {
        this._callback = callback;
    }

    /**
     * 设置页面
     */
    public void setPage(boolean isHorizontal, int _page) {
        this._page = _page;
        _isHorizontal = isHorizontal;

        // Combined with the panel's page counts, 4 pages x 4 cells or 2 pages x 8 cells both cover
        // ids 0 to 15.
        if(_isHorizontal) {
            _row = 1;
            _column = 4;
        }
        else {
            _row = 2;
            _column = 4;
        }

        grid.setWeightSum(_row);

        // Clears the guard so initViews rebuilds the grid for the new page.
        _init = false;

        initViews();
    }

    private void initViews() {
        if(_init)
            return;

        grid.removeAllViews();
        _init = true;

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
                // Row-major id plus the cells of earlier pages; example: vertical, page 1, row 1,
                // column 2 gives 1 x 4 + 2 + 8 x 1 = 14.
                int emotionId = i * _column + m + _row * _column * _page;

                item.setOnClick(_callback);
                // No bounds check is made, so TiEmotionGIFMap.images must hold every id this page
                // computes.
                item.setImage(ContextCompat.getDrawable(getContext(), TiEmotionGIFMap.images[emotionId]));
                item.setItemId(emotionId);
                item.setName(TiEmotionGIFMap.getString(emotionId));
                // Every cell is shown, as each page is assumed to be full.
                item.setVisibility(View.VISIBLE);

                // Zero width with weight 1 splits the row width equally among the four columns.
                LayoutParams params2 = new LayoutParams(
                        0,
                        LayoutParams.MATCH_PARENT,
                        1.0f);
                item.setLayoutParams(params2);
                linearLayout.addView(item);
            }
            grid.addView(linearLayout);
        }
        grid.invalidate();
    }

    public static TiMessage getName(int id){
        // Builds the message with type byte 1, then adds the GIF's name under header key 10.
        TiMessage message = new TiMessage((byte) 1);
        message.addHeader((byte) 10, TiEmotionGIFMap.getName(id));
        // The body uses the same bracketed form as the static emotions' text.
        String body = "[" + TiEmotionGIFMap.getString(id) + "]";
        message.setBody(body);

        return message;
    }
}
