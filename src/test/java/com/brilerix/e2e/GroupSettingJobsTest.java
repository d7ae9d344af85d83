/*
 * Runs one scenario in which Alice, owner of group 20001, changes it through its chat settings
 * screen. Each change is checked on the server's Group record, polled with waitFor, and several
 * also on Bob's queue of group notices. The order matters: Dave is invited before he is removed,
 * and the settings screen is opened again once the app has stored him as a member, so that the
 * screen lists him. Screens that return results, the gallery, crop and pickers, are answered or
 * relayed by the test.
 */
package com.brilerix.e2e;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

import com.brilerix.AppDriver;
import com.brilerix.R;
import com.brilerix.StandinApp;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.standin.Store.Group;
import com.brilerix.ui.activities.ChatSettingActivity;
import com.brilerix.ui.activities.GroupCloudDriveActivity;

import com.brilerix.models.TiMediaData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Alice, owner of "Project Phoenix", runs it from its chat settings; Bob hears of it. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void ownerRunsTheGroup() throws Exception {
        // A subfolder holds the app's data, keeping the photo made later with data.newFile apart
        // from it.
        try (StandinApp app = new StandinApp(data.newFolder())) {
            AppDriver d = app.driver;
            CloudScreens s = new CloudScreens(app);
            app.logIn("13800000001", "alice123");
            try (Peer bob = new Peer(app.server, "8613800000002", "bob123")) {
                // The server's own record for the group, whose fields the waits below poll.
                Group phoenix = app.server.store.groups.get(20001L);

                // My groups, then the group's chat and its settings
                d.current.findViewById(R.id.act_mainframe_tab_contacts_rl).performClick();
                d.current.findViewById(R.id.frag_contacts_mygroup_rl).performClick();
                s.open();
                ContactSteps.clickRow(s, "Project Phoenix");
                Activity chat = s.open();
                chat.findViewById(R.id.toolbar_right_tag2_iv).performClick();
                Activity setting = s.open();
                assertEquals(ChatSettingActivity.class, setting.getClass());
                s.see("3 members");

                // Rename; Bob is told
                setting.findViewById(R.id.act_chatsetting_edit_groupname_iv).performClick();
                s.type(R.id.dialog_et, "Phoenix Two");
                s.click(R.id.dialog_create_tv);
                // The new name must appear on the server and then on the settings screen.
                assertTrue(d.waitFor(() -> "Phoenix Two".equals(phoenix.info.name), 20000));
                s.see("Phoenix Two");
                // Bob must receive a group notice with event 1; other notices queued before it are
                // dropped.
                ContactSteps.groupEvent(bob, 1);

                // A new picture from the gallery, cropped and uploaded
                File picture = ContactSteps.jpeg(data.newFile("phoenix.jpg"));
                // The photo is a small JPEG written by ContactSteps.jpeg into the temporary
                // folder.
                setting.findViewById(R.id.act_chat_setting_avatar_iv).performClick();
                s.click(R.id.dialog_chat_setting_avatar_album_iv);
                // The gallery's answer is a list holding one TiMediaData whose path is that photo.
                s.answer(new Intent().putParcelableArrayListExtra("result_image_list", new ArrayList<>(Arrays.asList(picked(picture)))));
                // The crop step is answered with an empty intent.
                s.answer(new Intent());
                // A longer wait of 30 seconds, as the picture has to be uploaded before the server
                // has its URL.
                assertTrue(d.waitFor(() -> phoenix.info.picUrl != null, 30000));

                // Dave invited through the organisation
                setting.findViewById(R.id.act_chatsetting_members_setting_add_member_iv).performClick();
                // Walks the member picker through the store's company, Sales and Dave, then hands
                // each screen's result back in two hops to this settings screen.
                ContactSteps.pickFromOrganisation(s, setting, "Sales", "Dave Chen");
                assertTrue(d.waitFor(() -> phoenix.members.containsKey(10004L), 20000));
                ContactSteps.groupEvent(bob, 5);

                // And removed again, from the settings opened anew once the app has him
                assertTrue(d.waitFor(() -> TiGroupDb.getGroupMember(BrilerixApplication.getInstance(), 20001L, 10004L) != null, 20000));
                // The settings screen is opened anew from the chat, after the app has stored Dave
                // as a member, so that it lists four members.
                s.back(chat);
                chat.findViewById(R.id.toolbar_right_tag2_iv).performClick();
                setting = s.open();
                s.see("4 members");
                setting.findViewById(R.id.act_chatsetting_members_setting_kick_member_iv).performClick();
                // The kick picker is started for a result; relay below hands its result code and
                // intent back to the settings screen through its shadow.
                Intent pick = d.nextActivity(40);
                Activity choice = s.show(pick);
                ContactSteps.clickRow(s, "10004"); // known to the app only as a member, he is named by his id
                choice.findViewById(R.id.act_multiple_choice_confirm_tv).performClick();
                ContactSteps.relay(setting, pick, choice);
                s.back(setting);
                assertTrue(d.waitFor(() -> !phoenix.members.containsKey(10004L), 20000));

                // Bob made admin, then not, by a long press on his row in the member list and the dialog's button
                setting.findViewById(R.id.act_chatsetting_members_setting_all_member_tv).performClick();
                s.open();
                // The same long press and dialog button run twice: the first pass sets Bob's level
                // to 1, with notice 3 for Bob, the second sets it back to 0, with notice 4.
                for (int level : new int[] {1, 0}) {
                    s.row("Bob Li").performLongClick();
                    s.click(R.id.dialog_group_member_list_set_group_manager_tv);
                    assertTrue(d.waitFor(() -> phoenix.members.get(10002L).level == level, 20000));
                    ContactSteps.groupEvent(bob, level == 1 ? 3 : 4);
                }
                s.back(setting);

                // The group drive, queried, switched on and off
                s.see(setting.getString(R.string.notification_disable));
                setting.findViewById(R.id.act_chatsetting_group_cloud_drive_layout).performClick();
                Activity drive = s.open();
                assertEquals(GroupCloudDriveActivity.class, drive.getClass());
                drive.findViewById(R.id.act_group_cloud_drive_next_tv).performClick();
                s.click(R.id.dialog_confirm_right_tv);
                // The drive flag must turn on in the server's record after the confirm dialog.
                assertTrue(d.waitFor(() -> phoenix.drive, 20000));
                s.see(drive.getString(R.string.disable_group_cloud));
                s.back(setting);
                // onResume is called on the settings screen directly, so it reads the drive state
                // again after returning to it.
                new android.app.Instrumentation().callActivityOnResume(setting);
                s.see(setting.getString(R.string.enable_group_cloud));
                setting.findViewById(R.id.act_chatsetting_group_cloud_drive_layout).performClick();
                s.open().findViewById(R.id.act_group_cloud_drive_next_tv).performClick();
                s.click(R.id.dialog_confirm_right_tv);
                // Switching off mirrors the steps above, and the wait is for the server's flag to
                // clear.
                assertTrue(d.waitFor(() -> !phoenix.drive, 20000));
                s.see(setting.getString(R.string.enable_group_cloud));
                s.back(setting);

                // Muted
                ((CompoundButton) setting.findViewById(R.id.act_chatsetting_mute_sb)).performClick();
                // Integer.valueOf(...).equals(...) stays false, rather than failing, while the
                // settings map has no entry for 10001.
                assertTrue(d.waitFor(() -> Integer.valueOf(TiGroupInfo.REJECT_PUSH).equals(phoenix.settings.get(10001L)), 20000));
                System.out.println(d.report());
            }
        }
    }

    /**
     * Only the path is set, which is what the gallery answer above passes on.
     */
    private static TiMediaData picked(java.io.File file) {
        TiMediaData media = new TiMediaData();
        media.path = file.getPath();
        return media;
    }
}
