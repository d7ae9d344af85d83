/*
 * Shows the splash screen and then routes the user onward, to a chat, the main frame, user-info
 * setup or domain input, depending on the saved login and the launch extras. On the first launch
 * in a process, a worker thread builds a 50-frame animation and posts it to the main thread. The
 * main thread plays it and, 2200 ms later, waits on a one-count latch for the worker, releases the
 * frames, marks loading finished and navigates. Later launches, and logged-in launches with a chat
 * session id, skip the animation and route at once through showMainActivity. onDestroy clears the
 * handler queue and sets a flag so no queued step runs after destruction.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.ui.activity.ChatActivity;

import java.util.concurrent.CountDownLatch;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread, so every Runnable posted to it, including those sent
     * from the worker thread, runs on the main thread.
     */
    private Handler _handler;
    /**
     * Counted down once by the worker thread after it posts the animation; the delayed navigation
     * step awaits it, so navigation cannot begin before the worker has finished its run.
     */
    private CountDownLatch countDown = new CountDownLatch(1);

    // Set once the launch animation has finished; later launches skip the animation
    private static boolean loadFinished = false;

    // Set in onDestroy; stops a late worker post from starting the animation and navigation
    private boolean _destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // Must follow setContentView, because setTransLucent reads the first child of the content
        // view inflated there.
        setTransLucent();
        _handler = new Handler();
        // loadFinished is static, so it lasts as long as the process; once it is set, a new
        // launcher instance routes immediately and closes itself.
        if (loadFinished) {
            if (LoginInfo.getInstance() != null) {
                showMainActivity();
            } else {
                startActivity(new Intent(this, InputDomainActivity.class));
            }
            finish();
        } else {
            // A logged-in launch carrying a positive CHATSESSIONID extra skips the animation; with
            // chatSessionId > 0 already known, showMainActivity finishes the activity on both
            // paths it can take here.
            if (LoginInfo.getInstance() != null && getIntent().getLongExtra("CHATSESSIONID", 0) > 0) {
                showMainActivity();
                return;
            }
            // Frame loading runs off the main thread, and all view changes are then posted back
            // through _handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ImageView aniView = (ImageView) findViewById(R.id.act_launcher_anim_iv);
                    AnimationDrawable aniDr = new AnimationDrawable();

                    int[] resIds = {
                            R.drawable.launcher_ic_timcube_anim0001,
                            R.drawable.launcher_ic_timcube_anim0002,
                            R.drawable.launcher_ic_timcube_anim0003,
                            R.drawable.launcher_ic_timcube_anim0004,
                            R.drawable.launcher_ic_timcube_anim0005,
                            R.drawable.launcher_ic_timcube_anim0006,
                            R.drawable.launcher_ic_timcube_anim0007,
                            R.drawable.launcher_ic_timcube_anim0008,
                            R.drawable.launcher_ic_timcube_anim0009,
                            R.drawable.launcher_ic_timcube_anim0010,
                            R.drawable.launcher_ic_timcube_anim0011,
                            R.drawable.launcher_ic_timcube_anim0012,
                            R.drawable.launcher_ic_timcube_anim0013,
                            R.drawable.launcher_ic_timcube_anim0014,
                            R.drawable.launcher_ic_timcube_anim0015,
                            R.drawable.launcher_ic_timcube_anim0016,
                            R.drawable.launcher_ic_timcube_anim0017,
                            R.drawable.launcher_ic_timcube_anim0018,
                            R.drawable.launcher_ic_timcube_anim0019,
                            R.drawable.launcher_ic_timcube_anim0020,
                            R.drawable.launcher_ic_timcube_anim0021,
                            R.drawable.launcher_ic_timcube_anim0022,
                            R.drawable.launcher_ic_timcube_anim0023,
                            R.drawable.launcher_ic_timcube_anim0024,
                            R.drawable.launcher_ic_timcube_anim0025,
                            R.drawable.launcher_ic_timcube_anim0026,
                            R.drawable.launcher_ic_timcube_anim0027,
                            R.drawable.launcher_ic_timcube_anim0028,
                            R.drawable.launcher_ic_timcube_anim0029,
                            R.drawable.launcher_ic_timcube_anim0030,
                            R.drawable.launcher_ic_timcube_anim0031,
                            R.drawable.launcher_ic_timcube_anim0032,
                            R.drawable.launcher_ic_timcube_anim0033,
                            R.drawable.launcher_ic_timcube_anim0034,
                            R.drawable.launcher_ic_timcube_anim0035,
                            R.drawable.launcher_ic_timcube_anim0036,
                            R.drawable.launcher_ic_timcube_anim0037,
                            R.drawable.launcher_ic_timcube_anim0038,
                            R.drawable.launcher_ic_timcube_anim0039,
                            R.drawable.launcher_ic_timcube_anim0040,
                            R.drawable.launcher_ic_timcube_anim0041,
                            R.drawable.launcher_ic_timcube_anim0042,
                            R.drawable.launcher_ic_timcube_anim0043,
                            R.drawable.launcher_ic_timcube_anim0044,
                            R.drawable.launcher_ic_timcube_anim0045,
                            R.drawable.launcher_ic_timcube_anim0046,
                            R.drawable.launcher_ic_timcube_anim0047,
                            R.drawable.launcher_ic_timcube_anim0048,
                            R.drawable.launcher_ic_timcube_anim0049,
                            R.drawable.launcher_ic_timcube_anim0050

                    };

                    // 50 frames at 40 ms each give a 2000 ms one-shot animation, which ends before
                    // the 2200 ms navigation delay below.
                    for (int i = 0; i < resIds.length; i++) {
                        aniDr.addFrame(ContextCompat.getDrawable(LauncherActivity.this,resIds[i]),40);
                        aniDr.setOneShot(true);
                    }

                    // Posting moves playback onto the main thread, where _handler was created.
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The worker may post after onDestroy has cleared the queue; this
                            // check keeps a destroyed activity from starting the animation and
                            // scheduling navigation.
                            if (_destroyed) {
                                return;
                            }
                            findViewById(R.id.act_launcher_tim_tv).setVisibility(View.VISIBLE);
                            aniView.setVisibility(View.VISIBLE);
                            aniView.setImageDrawable(aniDr);
                            ((AnimationDrawable) aniView.getDrawable()).start();
                            // Navigation is scheduled 2200 ms after playback starts, which leaves
                            // the 2000 ms animation time to finish.
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Returns at once if the worker has already counted down,
                                        // which it does right after posting; an interrupt is only
                                        // logged and navigation goes on.
                                        countDown.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    AnimationDrawable shown = (AnimationDrawable) aniView.getDrawable();
                                    shown.stop();
                                    // The image is cleared before the frames are released, so the
                                    // view no longer draws the drawable whose bitmaps are recycled
                                    // next.
                                    aniView.setImageDrawable(null);
                                    tryRecycleAnimationDrawable(shown);
                                    // Set before routing, so any later launcher instance in this
                                    // process takes the immediate path in onCreate.
                                    loadFinished = true;
                                    if (LoginInfo.getInstance() != null) {
                                        showMainActivity();
                                    } else {
                                        final Intent domainInput = new Intent(LauncherActivity.this, InputDomainActivity.class);

                                        LauncherActivity.this.startActivity(domainInput);

                                    }
                                    // Runs on both routes; the MainFrameActivity branch of
                                    // showMainActivity relies on this call to close the launcher.
                                    finish();
                                }
                            }, 2200);
                        }
                    });

                    countDown.countDown();
                }
            }).start();
        }
    }

    /**
     * Stops the animation, recycles the bitmap of each BitmapDrawable frame, and detaches the
     * callbacks of every frame and of the animation itself. A null argument does nothing, and
     * frames that are not BitmapDrawable only lose their callback.
     */
    private void tryRecycleAnimationDrawable(AnimationDrawable anim) {
        if (anim == null) {
            return;
        }
        anim.stop();
        Drawable d;
        for (int i = 0; i < anim.getNumberOfFrames(); i++) {
            d = anim.getFrame(i);
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).getBitmap().recycle();
            }
            d.setCallback(null);
        }
        anim.setCallback(null);
    }

    private void setTransLucent() {
        // The translucent status bar flag is applied only from KitKat on; older versions keep the
        // default window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
            // Fitting system windows pads the layout root so its content starts below the
            // now-translucent status bar, and clipToPadding keeps drawing inside that padding.
            contentView.setFitsSystemWindows(true);
            contentView.setClipToPadding(true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Routes without the animation. A logged-in user goes to showMainActivity, delayed by 300 ms
     * when BrilerixApplication.FirstLoad is set; otherwise the domain input screen opens and this
     * activity finishes.
     */
    private void initActivity() {
        if (LoginInfo.getInstance() != null) {
            if (BrilerixApplication.FirstLoad) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LauncherActivity.this.showMainActivity();
                    }
                }, 300);
            } else {
                showMainActivity();
            }
        } else {
            startActivity(new Intent(this, InputDomainActivity.class));
            finish();
        }
    }

    /**
     * Starts the service, then routes by isInit(STEP_USER_INFO_UPDATED). When it is true and there is no chat
     * session, the MainFrameActivity branch leaves finishing to the caller.
     */
    private void showMainActivity() {
        // The service is started before any routing, on every branch.
        BrilerixApplication.getInstance().startService();

        if (LoginInfo.getInstance().isInit(LoginInfo.STEP_USER_INFO_UPDATED)) {
            Intent intent = getIntent();
            // Example: CHATSESSIONID 42 with ISGROUP true calls ChatActivity.startGroupChat(this,
            // 42) and finishes, while a missing or zero id falls through to MainFrameActivity.
            long chatSessionId = intent.getLongExtra("CHATSESSIONID", 0);
            boolean isgroup = intent.getBooleanExtra("ISGROUP", false);
            if (chatSessionId > 0) {
                if (isgroup) {
                    ChatActivity.startGroupChat(this, chatSessionId);
                } else {
                    ChatActivity.startChat(this, chatSessionId);
                }
                finish();
                return;
            }


            final Intent mainActivity = new Intent(this, MainFrameActivity.class);
            startActivity(mainActivity);
        } else {
            // A user whose info step is not yet done goes to UserInfoInitActivity regardless of
            // any chat extras.
            startActivity(new Intent(this, UserInfoInitActivity.class));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before the queue is cleared, so a post the worker makes after this point is dropped
        // by the check in the playback runnable.
        _destroyed = true;
        // A null token removes every pending callback and message on this handler, including the
        // 2200 ms navigation step, so that step cannot run after destruction.
        _handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
