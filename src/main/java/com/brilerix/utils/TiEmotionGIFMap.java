package com.brilerix.utils;

import com.brilerix.R;

import java.util.Locale;

/**
 * The animated emotions: index i holds the preview drawable and the display name of GIF i. The
 * GIF panel shows 16 of them, so both arrays keep the same 16 entries in the same order.
 */
public class TiEmotionGIFMap {

    public static final int[] images = {R.drawable.emotion_gif0001, R.drawable.emotion_gif0002,
            R.drawable.emotion_gif0003, R.drawable.emotion_gif0004, R.drawable.emotion_gif0005,
            R.drawable.emotion_gif0006, R.drawable.emotion_gif0007, R.drawable.emotion_gif0008,
            R.drawable.emotion_gif0009, R.drawable.emotion_gif0010, R.drawable.emotion_gif0011,
            R.drawable.emotion_gif0012, R.drawable.emotion_gif0013, R.drawable.emotion_gif0014,
            R.drawable.emotion_gif0015, R.drawable.emotion_gif0016};

    private static final String[] names = {"鼓掌", "点赞", "拜拜", "害羞", "大哭", "生气", "惊讶", "疑问",
            "睡觉", "亲亲", "加油", "谢谢", "晕", "无聊", "OK", "跳舞"};

    /**
     * The display name shown under the item and sent as the body "[name]".
     */
    public static String getString(int position) {
        return names[position];
    }

    /**
     * The GIF's file name on the file server, fetched as PREFIX_EMOTION_GIF_URL + name, e.g.
     * position 0 gives "emotion_gif0001.gif".
     */
    public static String getName(int position) {
        return String.format(Locale.US, "emotion_gif%04d.gif", position + 1);
    }
}
