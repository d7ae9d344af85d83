/*
 * A chat input bar that inflates its own layout and wires an editor, a send button and three
 * toggle buttons that swap an emotion panel, an attachment panel and a voice panel inside one
 * shared surface view, while coordinating with the soft keyboard. Three popup flags record which
 * panel is open, and every panel-opening branch clears the other two, so at most one panel shows
 * after a click. Typed text passes through a watcher that reports an "@" to a user-selection
 * callback or runs emoji span detection, then updates the send controls. Sending goes either
 * through the bar's send button or through the Enter key, chosen by the send-button mode. A static
 * helper renders a string into a rounded-label bitmap.
 */
package com.brilerix.im.ui.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.utils.AndroidBug5497Workaround;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiEmojiHelper;

/**
 * Composite view whose children come from inflating input_main_bar into itself; every view
 * reference is resolved once in the constructor, so the layout must contain each id looked up
 * there.
 */
public class TiInput_Bar extends LinearLayout {
    protected static final String TAG = TiInput_Bar.class.getName();
    public interface OnSendEvent {
        void send(Editable text);
    }
    public interface TiInput_OnTextAt {
        void selectUser(int start, int count);
    }
    public interface TiInput_OnEmotionGif {
        void process(TiMessage message);
    }

    /**
     * Receives true from inputSourceHidden; when null, that call does nothing.
     */
    TiCallback<Boolean> onInputSourceHidden;
    private ImageView _emotionButton;
    private ImageView _attachButton;
    private ImageView _voiceButton;
    private EditText _editor;
    private Button _sendButton;
    private final Button _sendButtonFake;
    private Context _context;
    private View _surface;
    private TiInput_Panel _emotionPanel;
    private TiInput_Attachment _attachmentPanel;
    private OnSendEvent _sendEvent;
    private View rootView;
    /**
     * Each opening branch of a toggle button clears the other panel flags, and hideSurface clears
     * all three, which getSurfacePopup combines.
     */
    private boolean _emotionPopup = false;
    private boolean _attachmentPopup = false;
    /**
     * Set by showInput and cleared by hideInput; hideAllInput reads it to choose between hiding
     * the keyboard and hiding the surface.
     */
    private boolean _inputPopup = false;
    private boolean _voicePopup = false;
    /**
     * True makes the bar's send button visible and active; false leaves sending to the Enter key,
     * and setShowSendButton then enables the emotion panel's own send button instead.
     */
    private boolean _showSendButton;
    private TiInput_OnTextAt _onTextAt;
    private TiInput_OnEmotionGif _onEmotionGif;
    private TiInput_Pannel_EmotionItem.OnClickCallback _callback;
    private TiInput_Pannel_EmotionItem.OnClickCallback _callback_Gif;
    private Button _voiceBarButton;
    private TiInput_Panel_Voice _voicePannel;
    /**
     * Set from the root view's shape before a panel opens, and read on close; a close only follows
     * an open, so it is set by then.
     */
    private Boolean _isHorizontal;
    /**
     * When false, showInput returns at once and closing a panel only hides the surface.
     */
    private boolean popEnable = true;

    public TiInput_Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.input_main_bar, this);
        _voiceButton = (ImageView) rootView.findViewById(R.id.inputbar_voice_message_button);
        _attachButton = (ImageView) rootView.findViewById(R.id.inputbar_attachment_button);
        _emotionButton = (ImageView) rootView.findViewById(R.id.inputbar_emotion_button);
        _sendButton = (Button) rootView.findViewById(R.id.inputbar_send_button);
        _sendButtonFake = (Button) rootView.findViewById(R.id.inputbar_send_button_fake);
        _surface = rootView.findViewById(R.id.inputbar_pannel_surface);
        _emotionPanel = (TiInput_Panel) rootView.findViewById(R.id.inputbar_emotionpannel);
        _attachmentPanel = (TiInput_Attachment) rootView.findViewById(R.id.inputbar_attachmentpannel);
        _editor = (EditText) rootView.findViewById(R.id.inputbar_message_editor);
        _voiceBarButton = (Button) rootView.findViewById(R.id.inputbar_voice_bar_button);
        _voicePannel = (TiInput_Panel_Voice)rootView.findViewById(R.id.inputbar_pannel_voice);
        // Listeners need every view found above, so this call must come last.
        initOnClick();
    }


    /**
     * Compact mode hides the voice and attachment buttons and shows the fake send button; the
     * non-compact branch reverses all three.
     */
    public void setCompactMode(boolean compact) {
        if (compact) {
            _voiceButton.setVisibility(View.GONE);
            _attachButton.setVisibility(View.GONE);
            _sendButtonFake.setVisibility(View.VISIBLE);
        } else {
            _voiceButton.setVisibility(View.VISIBLE);
            _attachButton.setVisibility(View.VISIBLE);
            _sendButtonFake.setVisibility(View.GONE);
        }
    }

    public void setOnInputSourceHidden(TiCallback<Boolean> onInputSourceHidden) {
        this.onInputSourceHidden = onInputSourceHidden;
    }

    public void inputSourceHidden() {
        if (onInputSourceHidden != null) {
            onInputSourceHidden.process(true);
        }
    }

    public void setPopEnable(boolean popEnable) {
        this.popEnable = popEnable;
    }




    /**
     * The two send paths are exclusive: the panel's send button is shown only when the bar's is
     * not.
     */
    public void setShowSendButton(boolean show) {
        _showSendButton = show;
        _emotionPanel.setShowSendButton(!show);
    }

    public void setOnAtChar(TiInput_OnTextAt callback) {
        _onTextAt = callback;
    }

    public void setOnEmotionGif(TiInput_OnEmotionGif callback) {
        _onEmotionGif = callback;
    }

    private void initOnClick() {
        // 发送事件
        _sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a listener, non-empty text and send-button mode; the live Editable from
                // getText is passed, not a String.
                if(_sendEvent!=null && _editor.getText().length()>0 && _showSendButton) {
                    _sendEvent.send(_editor.getText());
                }
            }
        });
        _editor.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Only the key-down of Enter in no-send-button mode sends; returning true consumes
                // the key so no newline is inserted, while false lets the editor handle every
                // other key normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    if(_sendEvent!=null && _editor.getText().length()>0 && !_showSendButton) {
                        _sendEvent.send(_editor.getText());
                        return true;
                    }
                }
                return false;
            }
        });

        _callback = new TiInput_Pannel_EmotionItem.OnClickCallback() {
            @Override
            public void onClick(int position) {
                // A non-negative position is an emotion index inserted as a span; a negative one
                // acts as backspace by feeding a synthetic DEL key-down to the editor.
                if (position >= 0) {
                    insertEmotion(TiInput_Panel_Grid_Emotion.getSpan(_context, position));
                } else {
                    // delete emotion
                    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    _editor.onKeyDown(KeyEvent.KEYCODE_DEL, key);
                }
            }
        };
        
        // Called without a null check, so setOnEmotionGif must be called before a gif can be
        // tapped.
        _callback_Gif = new TiInput_Pannel_EmotionItem.OnClickCallback() {
            @Override
            public void onClick(int position) {
                // gif
                _onEmotionGif.process(TiInput_Panel_Grid_Emotion_Gif.getName(position));
            }
        };

        _emotionPanel.setCallback(_callback);
        _emotionPanel.setCallbackGif(_callback_Gif);
        // The panel's button is enabled only while the editor has text, through
        // setSendButtonEnable in afterTextChanged and insertEmotion; _sendEvent must be set, as it
        // is called without a null check.
        _emotionPanel.setSendButtonClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendEvent.send(_editor.getText());
            }
        });

        _editor.addTextChangedListener(textWatcher);
        _emotionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_emotionPopup) {
                    // Landscape means strictly wider than tall, e.g. 1920x1080 is horizontal while
                    // a square root view counts as portrait.
                    if(getRootView().getWidth()>getRootView().getHeight()) {
                        _isHorizontal = true;
                    } else {
                        _isHorizontal = false;
                    }
                    // The panel is initialised for the current orientation before it becomes
                    // visible.
                    _emotionPanel.init(_isHorizontal);
                    _emotionPopup = true;
                    _emotionPanel.setVisibility(View.VISIBLE);
                    _attachmentPanel.setVisibility(View.GONE);
                    // Closes the voice panel without touching the surface, which stays up for this
                    // panel.
                    disableVoiceButton();
                    _surface.setVisibility(View.VISIBLE);
                    _emotionButton.setImageResource(R.drawable.inputbar_emotion_press);
                    if(_attachmentPopup) {
                        _attachmentPopup=false;
                        _attachButton.setImageResource(R.drawable.selector_inputbar_more);
                    }
                    // hideInput, called next, resets this flag to false while dismissing the
                    // keyboard.
                    _inputPopup = true;
                    hideInput();
                } else {
                    // On close in portrait with pop-up enabled, the keyboard takes the panel's place
                    // (showInput also hides the surface). Otherwise, only the surface is hidden.
                    if(!_isHorizontal && popEnable) {
                        showInput();
                    }else {
                        hideSurface();
                    }
                    _emotionPopup = false;
                }
            }
        });
        _attachButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the emotion button: opening resets the voice and emotion state, closing
                // either returns to the keyboard or hides the surface.
                if (!_attachmentPopup) {
                    if(getRootView().getWidth()>getRootView().getHeight()) {
                        _isHorizontal = true;
                    } else {
                        _isHorizontal = false;
                    }
                    _attachmentPanel.init(_isHorizontal);
                    _attachmentPopup = true;
                    disableVoiceButton();
                    _emotionPanel.setVisibility(View.GONE);
                    _attachmentPanel.setVisibility(View.VISIBLE);
                    _surface.setVisibility(View.VISIBLE);
                    _attachButton.setImageResource(R.drawable.inputbar_more_press);
                    if(_emotionPopup) {
                        _emotionPopup=false;
                        _emotionButton.setImageResource(R.drawable.selector_inputbar_emotion);
                    }
                    _inputPopup = true;
                    hideInput();
                } else {
                    if(!_isHorizontal && popEnable) {
                        showInput();
                    }else {
                        hideSurface();
                    }
                    _attachmentPopup = false;
                }

            }
        });
        _voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, orientation is recomputed on every click,
                // including the closing one.
                if(getRootView().getWidth()>getRootView().getHeight()) {
                    _isHorizontal = true;
                } else {
                    _isHorizontal = false;
                }

                // Opening clears both other panels and their icons directly rather than through
                // hideSurface, because the surface itself must stay visible.
                if (!_voicePopup) {
                    _emotionPanel.setVisibility(View.GONE);
                    _attachmentPanel.setVisibility(View.GONE);
                    _voiceButton.setImageResource(R.drawable.selector_inputbar_keyboard);
                    _voicePannel.setVisibility(View.VISIBLE);
                    _surface.setVisibility(View.VISIBLE);
                    if(_emotionPopup) {
                        _emotionPopup = false;
                        _emotionButton.setImageResource(R.drawable.selector_inputbar_emotion);
                    }
                    if(_attachmentPopup) {
                        _attachmentPopup = false;
                        _attachButton.setImageResource(R.drawable.selector_inputbar_more);
                    }
                    _voicePopup = true;
                    _inputPopup = true;
                    hideInput();
                } else {
                    if(!_isHorizontal && popEnable) {
                        showInput();
                    }else {
                        hideSurface();
                    }
                    _voicePopup = false;
                }
            }
        });
    }

    /**
     * Resets only the voice state and panel; callers that open another panel keep the surface
     * visible themselves.
     */
    private void disableVoiceButton() {
        _voicePopup = false;
        _voiceButton.setImageResource(R.drawable.selector_inputbar_voice);
        _voicePannel.setVisibility(View.GONE);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The inserted text is compared as a whole, so a single typed "@" matches (count 1)
            // but pasting "a@" does not.
            String current = s.subSequence(start, start + count).toString();
            if (_onTextAt!= null && current.equals("@")) {
                // An "@" right after a letter or digit is ignored, e.g. after "x9" no callback
                // fires, while after "hi " or at position 0 selectUser runs.
                if (start > 0) {
                    String prev = s.subSequence(start - 1, start).toString();
                    if (prev.matches("[a-zA-Z0-9]")) {
                        return;
                    }
                }
                _onTextAt.selectUser(start, count);
            } else {
                // The watcher is detached while findEmoji rewrites spans so its own edits do not
                // re-enter onTextChanged; the cast needs the editor's Editable to be a
                // SpannableStringBuilder.
                _editor.removeTextChangedListener(this);
                TiEmojiHelper.findEmoji((SpannableStringBuilder)TiInput_Bar.this._editor.getText(), start, count, TiInput_Bar.this._context, 30);
                _editor.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every watched edit, so both send controls follow whether the editor is
            // empty.
            boolean flag = _editor.getText().length()>0;
            _sendButton.setVisibility(flag & _showSendButton ? View.VISIBLE : View.GONE);
            _emotionPanel.setSendButtonEnable(flag);
        }
    };

    public void insertEmotion(CharSequence c) {
        // Inserts at the cursor, or at the end when there is no selection (start below 0); with
        // the watcher detached, neither "@" detection nor emoji scanning runs on the inserted
        // span.
        synchronized(_editor) {
            _editor.removeTextChangedListener(textWatcher);
            ((SpannableStringBuilder)_editor.getText()).insert(_editor.getSelectionStart()<0?_editor.getText().length():_editor.getSelectionStart(), c);
            // afterTextChanged does not run for this edit, so the send controls are updated here;
            // the text cannot be empty after an insert.
            _sendButton.setVisibility(_showSendButton ? View.VISIBLE : View.GONE);
            _emotionPanel.setSendButtonEnable(true);
            _editor.addTextChangedListener(textWatcher);
        }
    }

    public void hideInput() {
        _inputPopup = false;
        // Uses this view's window token, so it only works while the bar is attached to a window.
        this.getInputMethodManager().hideSoftInputFromWindow(this.getWindowToken(), 0);
    }


    /**
     * Ordering matters: hideSurface closes every panel first, then in portrait the empty surface
     * is shown again and the window switched to adjust-pan when AndroidBug5497Workaround reports a
     * positive height, before the editor takes focus and the keyboard is forced open.
     */
    public void showInput() {
        if (!popEnable) {
            return;
        }
        _inputPopup = true;
        hideSurface();
        if(getRootView().getWidth()<=getRootView().getHeight()) {
            if(AndroidBug5497Workaround.getHeight()>0) {
                _surface.setVisibility(View.VISIBLE);
                if(getContext() instanceof Activity){
                    ((Activity)getContext()).getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
        _editor.requestFocus();
        this.getInputMethodManager().showSoftInput(_editor, InputMethodManager.SHOW_FORCED);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setEditorOnClickListener(View.OnClickListener listener) {
        _editor.setOnClickListener(listener);
    }

    public void setSendEvent(OnSendEvent e) {
        _sendEvent = e;
    }

    /**
     * Trimmed, so text made only of spaces comes back empty even though the send controls treat it
     * as non-empty.
     */
    public String getEditorText() {
        return _editor.getText().toString().trim();
    }

    public int getEditorSelection() {
        return _editor.getSelectionStart();
    }

    public void setEditorText(String text) {
        _editor.setText(text);
    }

    public boolean getSurfacePopup() {
        return _emotionPopup || _attachmentPopup || _voicePopup;
    }

    public void setEditorFocus() {
        _editor.requestFocus();
    }

    public void hideSurface() {
        _emotionPopup = false;
        _attachmentPopup = false;
        _voicePopup = false;
        _emotionButton.setImageResource(R.drawable.selector_inputbar_emotion);
        _attachButton.setImageResource(R.drawable.selector_inputbar_more);
        _voiceButton.setImageResource(R.drawable.selector_inputbar_voice);
        _emotionPanel.setVisibility(View.GONE);
        _attachmentPanel.setVisibility(View.GONE);
        _voicePannel.setVisibility(View.GONE);
        _surface.setVisibility(View.GONE);
    }

    public View getSurface() {
        return _surface;
    }

    public boolean getInputPopup() {
        return _inputPopup;
    }

    /**
     * The keyboard takes precedence: one call dismisses either the keyboard or the open panel,
     * never both.
     */
    public void hideAllInput() {
        if (_inputPopup) {
            hideInput();
        } else if (getSurfacePopup()) {
            hideSurface();
        }
    }

    /**
     * Runs the voice listener, so it toggles the voice panel open or closed depending on the
     * current flag.
     */
    public void performClickVoice() {
        _voiceButton.performClick();
    }

    /**
     * Bitmap width is the measured text width plus one textSize, height is the 22-unit padding;
     * e.g. textSize 42 and text width 100 give a 142-wide bitmap.
     */
    public static Bitmap createBitmap(Context context, String content) {
        int textSize = Consts.getDensity(context, 14);
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        int width = (int) textPaint.measureText(content);
        int paddingBottom = Consts.getDensity(context, 22);
        Bitmap bmp = Bitmap.createBitmap(width + textSize, paddingBottom, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint();
        // Integer division insets the rounded rectangle by a quarter textSize on each side: with
        // textSize 42 it spans x 10 to 131.
        RectF oval = new RectF(textSize / 4, 0, width + textSize * 3 / 4, paddingBottom);
        float round = Consts.getDensity(context) * 2;
        p.setAntiAlias(true);
        // ARGB_4444 carries alpha, so clearing to fully transparent leaves everything outside the
        // rounded rectangle see-through.
        canvas.drawARGB(0, 0, 0, 0);
        p.setColor(ContextCompat.getColor(context, R.color.hint_color));
        canvas.drawRoundRect(oval, round, round, p);

        Paint textP = new Paint();
        textP.setColor(ContextCompat.getColor(context, R.color.text_username));
        textP.setTextSize(textSize);
        textP.setAntiAlias(true);
        // Text starts half a textSize in and its baseline is centred vertically: with height 66
        // and textSize 42, (66-42)/2 is 12, so the baseline sits at 54.
        canvas.drawText(content, textSize / 2, paddingBottom - (paddingBottom - textSize) / 2, textP);
        canvas.save();
        canvas.restore();
        return bmp;
    }

    /**
     * Null content leaves the editor unchanged; otherwise the cursor is placed after the last
     * character.
     */
    public void setText(String content) {
        if (content == null) {
            return;
        }
        _editor.setText(content);
        _editor.setSelection(content.length());
    }

}
