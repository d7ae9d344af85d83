/*
 * Tokens are TokenImageSpan spans over a token's terminated text, each followed by a space. A
 * separator typed, Enter or Tab, an editor action or focus loss all lead to performCompletion,
 * which goes through convertSelectionToString (storing _selectedObject) and replaceText into
 * insertToken. TokenTextWatcher turns any user edit touching a span into removal of the whole
 * token and reports it. Edits the class makes itself set _internalEdit so the filter and the
 * watcher ignore them. Losing focus collapses the tail of the text into _hiddenText and
 * _hiddenSpans behind a CountSpan, and expand puts that tail back before anything depends on
 * offsets.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Text field that turns what is typed into tokens (objects of type T), each drawn as the view
 * getViewForObject gives. A token is made when a suggestion is picked, or from the typed text
 * (defaultObject) when ',' or ';' is typed, Enter is pressed or the field loses focus. Deleting
 * any part of a token removes the whole token. Without focus, the tokens that do not fit on the
 * first line are hidden behind a "+N" count.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView implements TextView.OnEditorActionListener {

    /** Select: a first tap selects a token, a second tap or the delete key removes it. */
    public enum TokenClickStyle {
        Select
    }

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    /**
     * Must stay sorted, because the filter looks characters up with Arrays.binarySearch.
     */
    private static final char[] SPLIT_CHARS = {',', ';'};

    private Tokenizer _tokenizer;
    private TokenClickStyle _tokenClickStyle;
    private TokenListener<T> _listener;
    private T _selectedObject;
    // Set while this class edits the text itself, so the edit is not taken for the user's.
    private boolean _internalEdit;
    /**
     * Filled in beforeTextChanged and drained in afterTextChanged of the same edit.
     */
    private final ArrayList<TokenImageSpan> _spansToRemove = new ArrayList<>();
    /**
     * Non-null exactly while collapsed; _hiddenText and _hiddenSpans then hold the cut-off tail.
     */
    private CountSpan _countSpan;
    private CharSequence _hiddenText;
    private final ArrayList<TokenImageSpan> _hiddenSpans = new ArrayList<>();

    private final InputFilter _splitFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only a single typed character is checked, so pasted text containing ',' or ';'
            // passes unchanged.
            if (_internalEdit || end - start != 1 || Arrays.binarySearch(SPLIT_CHARS, source.charAt(start)) < 0) {
                return null;
            }
            // The separator is not kept: it completes the typed text into a token instead.
            post(new Runnable() {
                @Override
                public void run() {
                    performCompletion();
                }
            });
            return "";
        }
    };

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new CharacterTokenizer(SPLIT_CHARS));
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        setLongClickable(false);
        // After this call, this filter is the only one set on the field.
        setFilters(new InputFilter[]{_splitFilter});
        setOnEditorActionListener(this);
        addTextChangedListener(new TokenTextWatcher());
    }

    /** The view that shows object as a token. */
    protected abstract View getViewForObject(T object);

    /** The object made from typed text that matches no picked suggestion. */
    protected abstract T defaultObject(String completionText);

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        super.setTokenizer(tokenizer);
        // Kept so insertToken, currentCompletionText and replaceText can call terminateToken and
        // findTokenStart.
        _tokenizer = tokenizer;
    }

    public void setTokenClickStyle(TokenClickStyle tokenClickStyle) {
        _tokenClickStyle = tokenClickStyle;
    }

    public void setTokenListener(TokenListener<T> listener) {
        _listener = listener;
    }

    /** Every token's object, in the order shown, hidden ones included. */
    public List<T> getObjects() {
        ArrayList<T> objects = new ArrayList<>();
        for (TokenImageSpan span : tokenSpans()) {
            objects.add(span.token);
        }
        // Hidden spans go last because collapse only ever hides the tail of the text.
        for (TokenImageSpan span : _hiddenSpans) {
            objects.add(span.token);
        }
        return objects;
    }

    /** Adds a token for object after the existing ones, before any text being typed. */
    public void addObject(T object) {
        if (object == null) {
            return;
        }
        boolean collapsed = _countSpan != null;
        // Expanding first makes offsets refer to the full text; the field is collapsed again
        // afterwards if it was collapsed before.
        expand();
        Editable text = getText();
        int offset = 0;
        for (TokenImageSpan span : tokenSpans()) {
            // One past each span's end skips its trailing space. In "a, b, xy" the spans cover 0-2
            // and 3-5, so offset becomes 6, just before "xy".
            offset = Math.max(offset, text.getSpanEnd(span) + 1);
        }
        // Clamped for a last token that has no trailing space.
        offset = Math.min(offset, text.length());
        insertToken(object, offset, offset);
        if (collapsed) {
            collapse();
        }
    }

    private void insertToken(T object, int start, int end) {
        SpannableStringBuilder tokenText = new SpannableStringBuilder(_tokenizer.terminateToken(String.valueOf(object)));
        // The span covers the token's text and separator; the space after it stays outside.
        tokenText.setSpan(new TokenImageSpan(getViewForObject(object), object), 0, tokenText.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Marks the replacement as internal, so the watcher does not treat it as a user edit
        // touching a token.
        _internalEdit = true;
        getText().replace(start, end, tokenText);
        _internalEdit = false;
        if (_listener != null) {
            _listener.onTokenAdded(object);
        }
    }

    private List<TokenImageSpan> tokenSpans() {
        final Editable text = getText();
        List<TokenImageSpan> spans = new ArrayList<>();
        if (text != null) {
            for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
                spans.add(span);
            }
            // Sorted by start so the list follows the order on screen.
            Collections.sort(spans, new Comparator<TokenImageSpan>() {
                @Override
                public int compare(TokenImageSpan a, TokenImageSpan b) {
                    return text.getSpanStart(a) - text.getSpanStart(b);
                }
            });
        }
        return spans;
    }

    private String currentCompletionText() {
        Editable text = getText();
        int end = getSelectionEnd();
        // The selection end is -1 when the field has no selection.
        if (text == null || end < 0) {
            return "";
        }
        // The text from the token start that the tokenizer finds before the cursor, up to the
        // cursor.
        return TextUtils.substring(text, _tokenizer.findTokenStart(text, end), end);
    }

    private int maxTextWidth() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Makes a token of the typed text: the first suggestion while the list shows, otherwise
     * defaultObject of the text. Blank text makes no token.
     */
    @Override
    public void performCompletion() {
        // A highlighted suggestion is completed by the base class, which also ends in
        // convertSelectionToString and replaceText.
        if (getListSelection() != ListView.INVALID_POSITION) {
            super.performCompletion();
            return;
        }
        String typed = currentCompletionText().trim();
        if (typed.length() == 0) {
            return;
        }
        // The adapter's first item is used only while the popup is showing.
        Object bestGuess = isPopupShowing() && getAdapter() != null && getAdapter().getCount() > 0
                ? getAdapter().getItem(0) : defaultObject(typed);
        // Order matters: convertSelectionToString stores the object that replaceText then
        // consumes.
        replaceText(convertSelectionToString(bestGuess));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Adapter items are taken to be of type T.
        _selectedObject = (T) selectedItem;
        return String.valueOf(selectedItem);
    }

    /** Replaces the typed text with a token for the object just chosen. */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        T object = _selectedObject;
        // Cleared so that a later replaceText without a fresh selection makes no token.
        _selectedObject = null;
        if (object == null || String.valueOf(object).trim().length() == 0) {
            return;
        }
        Editable editable = getText();
        int end = getSelectionEnd();
        // Replaces the typed text, from the token start to the cursor.
        insertToken(object, _tokenizer.findTokenStart(editable, end), end);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        performCompletion();
        // Returning false lets the editor action's default handling continue.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no selected token, the delete key falls through to normal deletion.
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteSelectedToken()) {
            return true;
        }
        // Enter and Tab complete only when text has been typed; otherwise they keep their usual
        // behaviour.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_TAB)
                && currentCompletionText().trim().length() > 0) {
            performCompletion();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Soft keyboards delete with deleteSurroundingText rather than key events.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A selected token is deleted whole in place of the characters the keyboard asked
                // to remove.
                return deleteSelectedToken() || super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class handles the touch first; after a token tap the cursor is then moved to
        // the end.
        boolean handled = super.onTouchEvent(event);
        if (_tokenClickStyle == TokenClickStyle.Select && event.getActionMasked() == MotionEvent.ACTION_UP
                && isFocused() && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            // getSpans(offset, offset) also returns a span that ends exactly at the tapped offset.
            TokenImageSpan[] spans = offset < 0 ? null : getText().getSpans(offset, offset, TokenImageSpan.class);
            if (spans != null && spans.length > 0) {
                onTokenClick(spans[0]);
                setSelection(getText().length());
                handled = true;
            } else {
                clearSelections();
            }
        }
        return handled;
    }

    private void onTokenClick(TokenImageSpan span) {
        // A second tap on an already selected token removes it.
        if (span.view.isSelected()) {
            removeToken(span);
        } else {
            clearSelections();
            span.view.setSelected(true);
            // Tokens are drawn from their views, so a change in selected state needs a redraw.
            invalidate();
        }
    }

    private void clearSelections() {
        for (TokenImageSpan span : tokenSpans()) {
            span.view.setSelected(false);
        }
        invalidate();
    }

    private boolean deleteSelectedToken() {
        for (TokenImageSpan span : tokenSpans()) {
            if (span.view.isSelected()) {
                removeToken(span);
                return true;
            }
        }
        return false;
    }

    private void removeToken(TokenImageSpan span) {
        Editable text = getText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        // A negative start means the span is no longer in the text.
        if (start < 0) {
            return;
        }
        // The space after the token is removed with it.
        if (end < text.length() && text.charAt(end) == ' ') {
            end++;
        }
        // The text watcher tells the listener.
        text.delete(start, end);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            // Completion runs before collapsing, so pending typed text becomes a token and is
            // measured too.
            performCompletion();
            clearSelections();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            expand();
            setSelection(getText().length());
        } else {
            collapse();
        }
    }

    /** Hides the tokens that do not fit on the first line behind a "+N" count. */
    private void collapse() {
        Editable text = getText();
        // A second collapse while already collapsed does nothing.
        if (_countSpan != null || text == null) {
            return;
        }
        List<TokenImageSpan> spans = tokenSpans();
        int available = maxTextWidth();
        Paint paint = getPaint();
        float space = paint.measureText(" ");
        float used = 0;
        int shown = 0;
        for (TokenImageSpan span : spans) {
            // Each token's width includes the space that follows it.
            float width = span.getSize(paint, text, 0, 0, null) + space;
            if (used + width > available) {
                break;
            }
            used += width;
            shown++;
        }
        if (shown == spans.size()) {
            return;
        }
        CountSpan countSpan = new CountSpan(spans.size() - shown, getContext(), getCurrentTextColor(), (int) getTextSize(), available);
        // Tokens are given back until the count fits. For example, with 300 available and five
        // tokens 90 wide, three fit (270); "+2" needing 50 makes 320, so two are shown (180), the
        // count becomes "+3" and 230 fits.
        while (shown > 0 && used + countSpan.getSize(paint, text, 0, 0, null) > available) {
            shown--;
            used -= spans.get(shown).getSize(paint, text, 0, 0, null) + space;
            countSpan.setCount(spans.size() - shown);
        }
        // Here shown is below spans.size(), so this span exists.
        int start = text.getSpanStart(spans.get(shown));
        // The copy keeps the hidden spans and any typed text, for expand to restore.
        _hiddenText = new SpannableStringBuilder(text, start, text.length());
        _hiddenSpans.addAll(spans.subList(shown, spans.size()));
        // Internal, so the watcher does not remove the hidden tokens or report them as removed.
        _internalEdit = true;
        text.replace(start, text.length(), countSpan.text);
        text.setSpan(countSpan, start, start + countSpan.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _internalEdit = false;
        _countSpan = countSpan;
    }

    /** Puts the hidden tokens back in place of the count. */
    private void expand() {
        if (_countSpan == null) {
            return;
        }
        Editable text = getText();
        // A negative start means the count is gone from the text, so the tail is appended at the
        // end instead.
        int start = text.getSpanStart(_countSpan);
        _internalEdit = true;
        if (start >= 0) {
            int end = text.getSpanEnd(_countSpan);
            text.removeSpan(_countSpan);
            text.replace(start, end, _hiddenText);
        } else {
            text.append(_hiddenText);
        }
        _internalEdit = false;
        _countSpan = null;
        _hiddenText = null;
        _hiddenSpans.clear();
    }

    // Token spans are not saved with the text, so the text is not saved either.
    @Override
    public boolean getFreezesText() {
        return false;
    }

    private class TokenImageSpan extends ViewSpan {
        final T token;

        TokenImageSpan(View view, T token) {
            // The token's width is limited to the field's text width at the time it is created.
            super(view, maxTextWidth());
            this.token = token;
        }
    }

    /**
     * Whenever the user's edit touches a token (or the space after it), the whole token goes and
     * the listener is told.
     */
    private class TokenTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An edit that only inserts (count 0) removes nothing, so it cannot touch a token.
            if (_internalEdit || count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned text = (Spanned) s;
            int end = start + count;
            // An edit starting on the space after a token reaches one character back. Deleting the
            // space at 2 in "a, " (span 0-2) gives from = 1, which catches the span.
            int from = start > 0 && text.charAt(start) == ' ' ? start - 1 : start;
            for (TokenImageSpan span : text.getSpans(from, end, TokenImageSpan.class)) {
                // getSpans also returns spans that merely touch the range; only real overlaps
                // count.
                if (text.getSpanStart(span) < end && from < text.getSpanEnd(span)) {
                    _spansToRemove.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (_spansToRemove.isEmpty()) {
                return;
            }
            // Copied and cleared first, because the deletions below call afterTextChanged again,
            // which must then find nothing to do.
            ArrayList<TokenImageSpan> removed = new ArrayList<>(_spansToRemove);
            _spansToRemove.clear();
            for (TokenImageSpan span : removed) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                // A span whose text the edit already deleted is only reported to the listener.
                if (spanStart >= 0) {
                    text.removeSpan(span);
                    if (spanEnd < text.length() && text.charAt(spanEnd) == ' ') {
                        spanEnd++;
                    }
                    if (spanEnd > spanStart) {
                        _internalEdit = true;
                        text.delete(spanStart, spanEnd);
                        _internalEdit = false;
                    }
                }
                // Every collected token is reported, whether or not its text was still present.
                if (_listener != null) {
                    _listener.onTokenRemoved(span.token);
                }
            }
        }
    }
}
