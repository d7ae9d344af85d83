package com.brilerix.e2e;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;
import com.brilerix.utils.LanguageConfig;
import com.brilerix.utils.TiGlideModule;
import com.symera.tiemu.utils.AmrDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Alice's settings (language, notifications, speaker, cache, chat history) and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void aliceChangesHerSettings() throws Exception {
        try (StandinApp app = new StandinApp(data.newFolder("server"))) {
            AppDriver d = app.driver;
            app.logIn("13800000001", "alice123");
            Activity main = d.current;
            CloudScreens s = new CloudScreens(app);
            Peer bob = new Peer(app.server, "8613800000002", "bob123");
            ShadowNotificationManager notes = Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));

            // About shows the app's version
            main.findViewById(R.id.act_mainframe_tab_my_rl).performClick();
            open(s, main, R.id.frag_my_about_layout);
            s.see(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName);

            // Notifications off: the service keeps the choice, and Bob's message brings no notification
            Activity settings = open(s, main, R.id.frag_my_setting_layout);
            Activity notify = open(s, settings, R.id.act_my_setting_notifications_layout);
            notify.findViewById(R.id.act_notifications_setting_enable_tv).performClick();
            assertTrue(d.waitFor(() -> notify.findViewById(R.id.act_notifications_setting_layout).getVisibility() == View.GONE, 20000));
            assertTrue(LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION));
            bob.call(Peer.message(10001, false, "Quiet"));
            assertTrue(d.waitFor(() -> AppDriver.visibleText(main).contains("Quiet"), 20000));
            // on again, without sound and vibration
            notify.findViewById(R.id.act_notifications_setting_enable_tv).performClick();
            assertTrue(d.waitFor(() -> notify.findViewById(R.id.act_notifications_setting_layout).getVisibility() == View.VISIBLE, 20000));
            notify.findViewById(R.id.act_notifications_setting_sound_switch).performClick();
            assertTrue(d.waitFor(() -> LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION_SOUND), 20000));
            notify.findViewById(R.id.act_notifications_setting_vibrate_switch).performClick();
            assertTrue(d.waitFor(() -> LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION_VIRBATE), 20000));
            assertNull(notes.getNotification(10002));
            bob.call(Peer.message(10001, false, "Ping"));
            assertTrue(d.waitFor(() -> notes.getNotification(10002) != null, 20000));
            // what the notification gets as its defaults (from Android 8 its channel decides sound and vibration)
            assertEquals(Notification.DEFAULT_LIGHTS, LoginInfo.getInstance().getNotificationParams());

            // The speaker off for voice playback; the chat list shows it (checked after the language change below)
            s.back(settings);
            settings.findViewById(R.id.act_contactsetting_turn_off_speaker_switch).performClick();
            assertTrue(AmrDecoder.getSpeakerState());

            // Clean the cache: the Glide, video and voice caches are emptied
            File cached = new File(TiGlideModule.DISK_CACHE_PATH, "entry.0"), voice = new File(Consts.getUserLocalVoicePath(), "old.amr");
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[2048]);
            Files.write(voice.toPath(), new byte[1024]);
            Activity clean = open(s, settings, R.id.act_my_setting_clean_storage_space_layout);
            s.see(FileUtils.FormatFileSize(3072));
            clean.findViewById(R.id.act_clean_up_storage_space_cache_clean_up_tv).performClick();
            s.click(R.id.dialog_confirm_right_tv);
            s.see("0B");
            assertFalse(cached.exists() || voice.exists());

            // Clear all chat history
            s.back(settings);
            settings.findViewById(R.id.act_my_setting_clean_chat_history_layout).performClick();
            s.click(R.id.dialog_confirm_right_tv);
            assertTrue(d.waitFor(() -> main.getString(R.string.clean_chat_success).equals(ShadowToast.getTextOfLatestToast()), 20000));
            assertTrue(TiChatListDb.getChatList().isEmpty());

            // Chinese, English, then automatic (the system's English): the main screen follows
            Activity chinese = language(s, settings, R.id.act_set_language_chinese_layout);
            s.see("消息");
            assertFalse(AppDriver.visibleText(chinese).contains("Ping"));
            assertEquals(View.VISIBLE, chinese.findViewById(R.id.toolbar_left_speaker_iv).getVisibility());
            language(s, settings, R.id.act_set_language_english_layout);
            s.see("Chats");
            language(s, settings, R.id.act_set_language_auto_layout);
            s.see("Chats");
            assertEquals(LanguageConfig.AUTO, LanguageConfig.getLanguage());
        }
    }

    /** Clicks the view of a screen still open and shows the screen it opens. */
    private static Activity open(CloudScreens s, Activity from, int id) {
        s.driver.current = from;
        from.findViewById(id).performClick();
        return s.open();
    }

    /** From the settings screen: the language screen, a row, then "done", which opens the main screen anew. */
    private static Activity language(CloudScreens s, Activity settings, int row) {
        Activity choose = open(s, settings, R.id.act_my_setting_language_layout);
        choose.findViewById(row).performClick();
        return open(s, choose, R.id.toolbar_right_nor_tv);
    }
}
