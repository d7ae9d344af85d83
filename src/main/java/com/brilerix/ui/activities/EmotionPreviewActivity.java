/*
 * showImage puts the URL and the name into extras. onCreate builds a white frame that closes on a
 * tap, a centred square image and, when a name is given, a grey label under the image. It then has
 * Glide load the URL into the image.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.utils.Consts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Shows a chat emotion (GIF) large, with its name under it. A tap anywhere closes it.
 */
public class EmotionPreviewActivity extends SwipeBackActivity {

    public static final String URL = "url";
    public static final String NAME = "name";

    public static void showImage(Context context, String url, String name) {
        Intent intent = new Intent(context, EmotionPreviewActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(NAME, name);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        // The root fills the screen and the image has no listener of its own, so a tap on the
        // image also reaches the root and finishes the activity.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The image is a square 160 on a side, scaled by Consts.getDensity, and centred in the
        // frame.
        int size = Consts.getDensity(this, 160);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        String name = getIntent().getStringExtra(NAME);
        if (name != null && name.length() > 0) {
            TextView nameTv = new TextView(this);
            nameTv.setText(name);
            nameTv.setTextColor(Color.GRAY);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // The label is centred as well, then moved down by half the image height plus 24
            // scaled. That puts its centre 24 below the image's lower edge.
            params.topMargin = size / 2 + Consts.getDensity(this, 24);
            root.addView(nameTv, params);
        }
        setContentView(root);

        // Same source and cache rule as the chat bubble, so the GIF usually comes from disk.
        Glide.with(this)
                .load(getIntent().getStringExtra(URL))
                .fitCenter()
                .placeholder(R.drawable.chat_bg_pic_default)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }
}
