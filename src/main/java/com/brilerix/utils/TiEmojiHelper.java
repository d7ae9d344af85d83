package com.brilerix.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

/**
 * Shows emotion tokens "[name]" (TiEmotionMap) and emoji (TiEmojiMap) in text as images of size
 * dp squares.
 */
public class TiEmojiHelper {

    public static SpannableStringBuilder findEmoji(String text, Context context, int size) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        return findEmoji(builder, 0, builder.length(), context, size);
    }

    /**
     * Spans every token that starts within start to start + count, e.g. the range an edit
     * inserted. A token that already carries an image span is left alone.
     */
    public static SpannableStringBuilder findEmoji(SpannableStringBuilder builder, int start, int count, Context context, int size) {
        int px = Consts.getDensity(context, size);
        int end = Math.min(builder.length(), start + count);
        int i = Math.max(0, start);
        while (i < end) {
            Integer id = null;
            int length = 0;
            int codePoint = Character.codePointAt(builder, i);
            if (codePoint == '[') {
                int close = TextUtils.indexOf(builder, ']', i);
                if (close > i) {
                    id = TiEmotionMap.getId(builder.subSequence(i + 1, close).toString());
                    length = close + 1 - i;
                }
            }
            if (id == null) {
                length = Character.charCount(codePoint);
                // Keycaps and flags are keyed by the low 16 bits of both code points (see TiEmojiMap).
                if (i + length < builder.length()) {
                    int next = Character.codePointAt(builder, i + length);
                    id = TiEmojiMap.getId(((codePoint & 0xFFFF) << 16) | (next & 0xFFFF));
                    if (id != null) {
                        length += Character.charCount(next);
                    }
                }
                if (id == null) {
                    id = TiEmojiMap.getId(codePoint);
                }
            }
            if (id != null && builder.getSpans(i, i + length, ImageSpan.class).length == 0) {
                Drawable drawable = ContextCompat.getDrawable(context, id);
                drawable.setBounds(0, 0, px, px);
                builder.setSpan(new ImageSpan(drawable), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += length;
        }
        return builder;
    }
}
