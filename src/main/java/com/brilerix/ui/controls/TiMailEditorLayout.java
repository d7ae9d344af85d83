/*
 * A horizontally scrolling row of 44 dp buttons that formats a rich-text WebView through
 * document.execCommand. Each click looks up the WebView from the root view by id, so the bar only
 * acts while it shares a view tree with it. The four toggles flip their own selected state, while
 * the size and colour groups keep at most one button selected each. The camera button hands its
 * request code to a callback, and the gallery button calls the picture chooser directly. Selected
 * state changes only through clicks here or through code holding the views returned by the
 * getters.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.ChoiceImagesActivity;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formatting bar of the mail editor: bold, centre, numbered list, quote, three font sizes
 * ("2", "4", "5"), four colours, a photo from the camera and pictures from the gallery. The
 * buttons run the matching editing command in the mail body (the WebView act_emaildrafts_webview
 * of the same screen). The selected state of each button shows the format at the caret; the page
 * reports it back to the screen, which sets it through the getters.
 */
public class TiMailEditorLayout extends HorizontalScrollView {

    /** Request code of the camera photo: the screen inserts the photo into the mail body. */
    public static final int REQUEST_CAMERA_INSERT = 6;
    /** Request code of the gallery pictures inserted into the mail body. */
    public static final int REQUEST_GALLERY_INSERT = 4;

    /**
     * Arguments for the fontSize command; the same strings are the keys of _fontSizeViews.
     */
    private static final String[] FONT_SIZES = {"2", "4", "5"};
    /**
     * Arguments for foreColor, also parsed for each button's text colour, so they must stay in a
     * form Color.parseColor accepts.
     */
    private static final String[] COLORS = {"#000000", "#FF0000", "#0000FF", "#CCCCCC"};

    private final LinearLayout _bar;
    private final TextView _boldView, _centerView, _listView, _blockView;
    /**
     * Keyed by the command value, so getFontSizeView and selectOnly find a button from the value
     * string alone.
     */
    private final Map<String, TextView> _fontSizeViews = new LinkedHashMap<>();
    private final Map<String, TextView> _colorViews = new LinkedHashMap<>();
    private TiCallback _cameraCallback;

    public TiMailEditorLayout(Context context) {
        this(context, null);
    }

    public TiMailEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.WHITE);
        _bar = new LinearLayout(context);
        _bar.setGravity(Gravity.CENTER_VERTICAL);
        // The buttons go into a single LinearLayout, because a HorizontalScrollView hosts only one
        // direct child.
        addView(_bar);

        _boldView = addButton("B", new OnClickListener() {
            @Override
            public void onClick(View v) {
                execCommand("bold", null);
                // The selected state flips locally without reading the page's actual format back.
                v.setSelected(!v.isSelected());
            }
        });
        _boldView.setTypeface(Typeface.DEFAULT_BOLD);
        _centerView = addButton("\u2261", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means centred text, so a second tap sends justifyLeft to undo
                // the centring.
                execCommand(v.isSelected() ? "justifyLeft" : "justifyCenter", null);
                v.setSelected(!v.isSelected());
            }
        });
        _listView = addButton("1.", new OnClickListener() {
            @Override
            public void onClick(View v) {
                execCommand("insertOrderedList", null);
                v.setSelected(!v.isSelected());
            }
        });
        _blockView = addButton("\u201C", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses a quote block or a plain DIV block from the button's current state.
                execCommand("formatBlock", v.isSelected() ? "DIV" : "BLOCKQUOTE");
                v.setSelected(!v.isSelected());
            }
        });
        // Display sizes of the three A buttons, matched by index to FONT_SIZES; the loop reads
        // both arrays, so they must keep the same length.
        int[] sizesSp = {12, 16, 20};
        for (int i = 0; i < FONT_SIZES.length; i++) {
            // Copied into a final local so that each listener sends its own size.
            final String size = FONT_SIZES[i];
            TextView sizeView = addButton("A", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    execCommand("fontSize", size);
                    // Selects the tapped size and deselects the others.
                    selectOnly(_fontSizeViews, size);
                }
            });
            sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizesSp[i]);
            _fontSizeViews.put(size, sizeView);
        }
        for (final String color : COLORS) {
            TextView colorView = addButton("A", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    execCommand("foreColor", color);
                    selectOnly(_colorViews, color);
                }
            });
            colorView.setTextColor(Color.parseColor(color));
            colorView.setTypeface(Typeface.DEFAULT_BOLD);
            _colorViews.put(color, colorView);
        }
        addImageButton(android.R.drawable.ic_menu_camera, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_cameraCallback != null) {
                    // Without a callback, the camera button does nothing.
                    _cameraCallback.process(REQUEST_CAMERA_INSERT);
                }
            }
        });
        addImageButton(android.R.drawable.ic_menu_gallery, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the camera, the gallery needs no callback; it starts the chooser directly
                // with an empty list and the gallery request code.
                ChoiceImagesActivity.choiceImagesMultiple(getContext(), new ArrayList<String>(), REQUEST_GALLERY_INSERT);
            }
        });
    }

    private StateListDrawable buttonBackground() {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable takes the first state set that matches, so selected wins over pressed,
        // and the empty set placed last matches every other state.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.rgb(0xDD, 0xDD, 0xDD)));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0xEE, 0xEE, 0xEE)));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    private TextView addButton(String label, OnClickListener listener) {
        int size = Consts.getDensity(getContext(), 44);
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(Color.DKGRAY);
        button.setBackground(buttonBackground());
        button.setOnClickListener(listener);
        // Every button is a fixed 44 dp square.
        _bar.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    private void addImageButton(int resId, OnClickListener listener) {
        int size = Consts.getDensity(getContext(), 44);
        ImageView button = new ImageView(getContext());
        button.setImageResource(resId);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setBackground(buttonBackground());
        button.setOnClickListener(listener);
        _bar.addView(button, new LinearLayout.LayoutParams(size, size));
    }

    private static void selectOnly(Map<String, TextView> views, String key) {
        for (Map.Entry<String, TextView> entry : views.entrySet()) {
            // A key that matches no entry leaves every button in the group unselected.
            entry.getValue().setSelected(entry.getKey().equals(key));
        }
    }

    /** Runs document.execCommand in the mail body; the value is null for commands without one. */
    private void execCommand(String command, String value) {
        // Found again on each call from the root view, so the bar holds no reference to the
        // WebView and does nothing when the view is missing or is not a WebView.
        View webView = getRootView().findViewById(R.id.act_emaildrafts_webview);
        if (webView instanceof WebView) {
            // Yields, for example, document.execCommand('fontSize', false, '4') or
            // document.execCommand('bold', false, null), with the value placed between single
            // quotes as it is.
            String script = "document.execCommand('" + command + "', false, " + (value == null ? "null" : "'" + value + "'") + ")";
            ((WebView) webView).evaluateJavascript(script, null);
        }
    }

    /**
     * Called with the camera request code when the camera button is tapped.
     */
    public void setCameraCallback(TiCallback cameraCallback) {
        _cameraCallback = cameraCallback;
    }

    public View getBoldView() {
        return _boldView;
    }

    public View getCenterView() {
        return _centerView;
    }

    public View getListView() {
        return _listView;
    }

    public View getBlockView() {
        return _blockView;
    }

    /** size is one of "2", "4", "5". */
    public View getFontSizeView(String size) {
        // Returns null for a size outside FONT_SIZES.
        return _fontSizeViews.get(size);
    }

    /** color is one of "#000000", "#FF0000", "#0000FF", "#CCCCCC". */
    public View getColorView(String color) {
        return _colorViews.get(color);
    }
}
